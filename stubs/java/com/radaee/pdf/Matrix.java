/*
 * Stand-in for the Radaee PDF SDK's Matrix: the mapping from page space (PDF points, y up) to
 * pixel space (y down): x' = sx * x + x0, y' = sy * y + y0.
 */
package com.radaee.pdf;

public class Matrix {
	final float sx;
	final float sy;
	final float x0;
	final float y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}
}
