package de.ixvolio.pdf2app.views;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * What the reader view and its host share: the callbacks the host implements, the flag that stops
 * page drawing while the reader closes, and the plain coloured images used for page buttons
 * without an image of their own.
 */
public class PDF_Generator {

	/**
	 * True while the reader is closing, so no page is drawn into a closed document.
	 */
	public static boolean preCloseDraw = false;

	/**
	 * Events of the reader view, handled by the activity that shows it.
	 */
	public interface ActionListener {
		void showThumbnails(int pageNum);

		void changedPage(int pageNum);

		void hideThumbnails();

		void onPageRendered();

		void onPageZoomed(boolean isZoomed, String permissions);

		void onPageLoginRequired(int where, String permissions);
	}

	/**
	 * A one-pixel bitmap of the given opaque colour, meant to be stretched over a button's area.
	 */
	public static Bitmap getColour(int r, int g, int b) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(r, g, b));
		return bitmap;
	}
}
