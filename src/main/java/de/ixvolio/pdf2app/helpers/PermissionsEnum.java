/*
 * Declares an enum with no constants, so it has no values.
 */
package de.ixvolio.pdf2app.helpers;

public enum PermissionsEnum {
	;
}
