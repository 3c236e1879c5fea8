/*
 * Names three rows, each holding its zero-based index, 0 to 2.
 */
package de.ixvolio.pdf2app.helpers;

public enum EMAIL_ADDRESS {
	FIRST_ROW(0),
	SECOND_ROW(1),
	THIRD_ROW(2);

	private EMAIL_ADDRESS(int i) {
		index = i;
	}

	private int index;

	public int getIndex() {
		return index;
	}
}
