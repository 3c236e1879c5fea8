/*
 * Shows an image file at one fifth of the display height, keeping its aspect ratio, and can blur
 * it. Decoded bitmaps sit behind soft references in a static map keyed by path and shared by every
 * instance. When the garbage collector clears one, onDraw decodes the file again through
 * getBitmap. setImagePath or setImageBitmap must run before measuring, since they set the width
 * and height that onMeasure uses.
 */
package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ReloadableImageView extends View {
	private SoftReference<Bitmap> bitmap;
	/**
	 * The key is the path alone, so a hit returns whatever bitmap was stored, blurred or not.
	 */
	private static HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
	private String path;
	private int width;
	private int height;
	private boolean blur;

	public ReloadableImageView(Context context) {
		super(context, null);
	}

	public ReloadableImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public ReloadableImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageBitmap(Bitmap bm) {
		bitmap = new SoftReference<Bitmap>(bm);
		// Stores under the current path, which is null if setImagePath has not run; HashMap
		// accepts a null key. A null bm leaves width and height unchanged.
		bitmaps.put(path, bitmap);

		if (bm != null) {
			width = bm.getWidth();
			height = bm.getHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Example: a 1000x500 bitmap on a 1000 pixel display gives target height 200, scale
		// 500/200 = 2.5 and a 400x200 view.
		float scale = ((float) height) / (display.getHeight() / 5f);

		setMeasuredDimension((int) (width / scale), display.getHeight() / 5);
	}

	public void setImagePath(String path) {
		this.path = path;
		Bitmap b = BitmapFactory.decodeFile(path);

		if (blur && path != null && b != null) {
			// downscale and upscale again to blur the image
			Bitmap tmp = Bitmap.createScaledBitmap(b, b.getWidth() / 10,
					b.getHeight() / 10, true);
			// For example 1000x500 goes down to 100x50 and back, so each filtered pixel spreads
			// over about a 10x10 area.
			b = Bitmap.createScaledBitmap(tmp, b.getWidth(), b.getHeight(), true);
		}

		bitmap = new SoftReference<Bitmap>(b);
		bitmaps.put(path, bitmap);
		if (b != null) {
			width = b.getWidth();
			height = b.getHeight();
		}
	}

	public void recycle() {
		if (bitmap != null && bitmap.get() != null) {
			// The map still holds this same object, so getBitmap later sees it as recycled and
			// decodes the file again.
			bitmap.get().recycle();
		}
		bitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reload when the garbage collector cleared the reference or the bitmap was recycled.
		if ((bitmap == null || bitmap.get() == null || bitmap.get().isRecycled()) && path != null) {
			bitmap = getBitmap(path, blur);
		}
		Bitmap pic = bitmap != null ? bitmap.get() : null;
		Rect dst = canvas.getClipBounds();

		if (pic != null && dst != null) {
			// Fits the bitmap to the clip height and maps the clip's columns back to bitmap
			// columns. Example: bitmap height 500 and clip 0..400 by 0..200 give scale 0.4 and
			// source columns 0..1000.
			float scale = ((float) dst.bottom) / ((float) pic.getHeight());

			Rect src = new Rect((int) (dst.left / scale), 0,
					(int) (dst.right / scale), pic.getHeight());
			canvas.drawBitmap(pic, src, dst, null);
		}
	}

	private static SoftReference<Bitmap> getBitmap(String path, boolean blur) {
		SoftReference<Bitmap> b = bitmaps.get(path);

		if (b == null || b.get() == null || b.get().isRecycled()) {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (blur && bmp != null) {
				Bitmap tmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 10,
						bmp.getHeight() / 10, true);
				bmp = Bitmap
						.createScaledBitmap(tmp, bmp.getWidth(), bmp.getHeight(),
								true);
			}
			b = new SoftReference<Bitmap>(bmp);
			bitmaps.put(path, b);
		}

		return b;
	}

	public void setBlur(boolean enabled) {
		blur = enabled;
		if (path != null) {
			Bitmap bmp;
			if (blur) {
				// Decodes only on a cache miss, then blurs that bitmap.
				bitmap = getBitmap(path, false);
				bmp = bitmap.get();

				if (bmp == null) {
					return;
				}

				Bitmap tmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 10,
						bmp.getHeight() / 10, true);
				bmp = Bitmap.createScaledBitmap(tmp, bmp.getWidth(), bmp.getHeight(), true);
				bitmap = new SoftReference<Bitmap>(bmp);
				bitmaps.put(path, bitmap);
			} else {
				bmp = BitmapFactory.decodeFile(path);
			}

			bitmap = new SoftReference<Bitmap>(bmp);
			bitmaps.put(path, bitmap);
		}
	}
}
