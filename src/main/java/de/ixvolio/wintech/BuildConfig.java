package de.ixvolio.wintech;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
