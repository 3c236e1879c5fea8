/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package de.ixvolio.wintech;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.ixvolio.wintech.permission.C2D_MESSAGE";
    }
}
