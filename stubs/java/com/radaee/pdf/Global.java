/*
 * Stand-in for the Radaee PDF SDK's Global: library set-up, its temporary files, and the pixel
 * buffers (dibs) pages are rendered into and copied from into Android Bitmaps.
 */
package com.radaee.pdf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Global {
	/** An ARGB pixel buffer, row by row. */
	static final class Dib {
		final int width;
		final int height;
		final int[] pixels;

		Dib(int width, int height) {
			this.width = width;
			this.height = height;
			this.pixels = new int[width * height];
		}
	}

	private static final Map<Integer, Dib> dibs = new HashMap<Integer, Dib>();
	private static final Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	private static int lastHandle;
	private static File tmpDir;

	/** Gives the renderer a folder in the app's cache for its temporary files (PDFBox's font cache). */
	public static void Init(ContextWrapper context) {
		tmpDir = new File(context.getCacheDir(), "pdf");
		tmpDir.mkdirs();
		System.setProperty("pdfbox.fontcache", tmpDir.getPath());
	}

	public static void RemoveTmp() {
		File[] files = tmpDir == null ? null : tmpDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/** Gives the buffer dib (a new one when dib is 0) the size w x h and returns its handle. */
	public static synchronized int dibGet(int dib, int w, int h) {
		if (dib == 0) {
			dib = ++lastHandle;
		}
		dibs.put(dib, new Dib(w, h));
		return dib;
	}

	/** Frees the buffer and returns the empty handle 0. */
	public static synchronized int dibFree(int dib) {
		dibs.remove(dib);
		return 0;
	}

	static synchronized Dib dib(int dib) {
		return dibs.get(dib);
	}

	public static synchronized int lockBitmap(Bitmap bitmap) {
		bitmaps.put(++lastHandle, bitmap);
		return lastHandle;
	}

	/** Copies the buffer's pixels into the locked bitmap with their top left corner at x, y. */
	public static synchronized void drawToBmp(int bmp, int dib, int x, int y) {
		Bitmap bitmap = bitmaps.get(bmp);
		Dib buffer = dibs.get(dib);
		int width = Math.min(buffer.width, bitmap.getWidth() - x);
		int height = Math.min(buffer.height, bitmap.getHeight() - y);
		bitmap.setPixels(buffer.pixels, 0, buffer.width, x, y, width, height);
	}

	public static synchronized void unlockBitmap(Bitmap bitmap, int bmp) {
		bitmaps.remove(bmp);
	}
}
