/*
 * Builds a display-sized wallpaper from an image. A central square region is scaled to fill the
 * display width in portrait or its height in landscape. The strips next to it along the display's
 * long axis are scaled by the same factor and joined on both sides. BitmapRegionDecoder decodes
 * only the needed regions: cutBitmap scales each region, combineImages joins them, and saveBitmap
 * writes the result as a PNG into the icons folder under the base directory before it is returned.
 */
package de.ixvolio.pdf2app.helpers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import de.ixvolio.pdf2app.config.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperGenerator
{
	/**
	 * Fraction of the shorter image side cut away at each edge of the centre square, so the
	 * square's side is 0.4 of that side.
	 */
	private static final double	RECTANGLE_RATIO		= 0.3;
	private static final int	HORIZONTAL_CONNECTION	= 0;
	private static final int	VERTICAL_CONNECTION		= 1;

	/**
	 * When one bitmap is null the other is returned unchanged, and null when both are. Otherwise
	 * the result is a new bitmap, with bitmap2 placed right after bitmap1 on a white background.
	 * Its size along the join is the sum of both, and its other size comes from bitmap1.
	 */
	private static Bitmap combineImages(Bitmap bitmap1, Bitmap bitmap2, int connectionType)
	{
		Bitmap bitmap3 = null;
		if (bitmap1 == null && bitmap2 != null)
		{
			bitmap3 = bitmap2;
		}
		else if (bitmap1 != null && bitmap2 == null)
		{
			bitmap3 = bitmap1;
		}
		else if (bitmap1 == null && bitmap2 == null)
		{
			return bitmap3;
		}
		else
		{
			int width, height;
			if (connectionType == HORIZONTAL_CONNECTION)
			{
				width = bitmap1.getWidth() + bitmap2.getWidth();
				height = bitmap1.getHeight();
			}
			else
			{
				width = bitmap1.getWidth();
				height = bitmap1.getHeight() + bitmap2.getHeight();
			}
			bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(bitmap3);

			Paint p = new Paint();
			p.setColor(Color.WHITE);
			comboImage.drawRect(new Rect(0, 0, width, height), p);
			if (bitmap1 != null) comboImage.drawBitmap(bitmap1, 0f, 0f, null);

			if (bitmap2 != null)
			{
				if (connectionType == HORIZONTAL_CONNECTION)
				{
					comboImage.drawBitmap(bitmap2, bitmap1.getWidth(), 0f, null);
				}
				else
				{
					comboImage.drawBitmap(bitmap2, 0f, bitmap1.getHeight(), null);
				}
			}
		}
		return bitmap3;
	}

	/**
	 * Decodes the region at full resolution and stretches it to width x height. Both must be
	 * positive, since Bitmap.createBitmap rejects zero sizes.
	 */
	private static Bitmap cutBitmap(BitmapRegionDecoder originalBitmapDecoder, Rect rectangle, int width, int height)
	{
		Bitmap myBitmap, cutBitmap;
		myBitmap = originalBitmapDecoder.decodeRegion(rectangle, null);

		cutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cutBitmap);
		canvas.drawBitmap(myBitmap, new Rect(0, 0, myBitmap.getWidth(), myBitmap.getHeight()), new Rect(0, 0, width, height), null);
		return cutBitmap;
	}

	/**
	 * Only the last folder level is created, and an existing file of the same name is overwritten.
	 * PNG is lossless, so the quality value of 100 does not change the output.
	 */
	private static boolean saveBitmap(Bitmap cutBitmap, String path, String filename)
	{
		File folder = new File(path);
		if (!folder.exists()) folder.mkdir();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		cutBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		File iconFile = new File(path + File.separator + filename + ".png");
		try
		{
			iconFile.createNewFile();
			FileOutputStream fo;
			fo = new FileOutputStream(iconFile);
			fo.write(bytes.toByteArray());
			fo.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null when the stream cannot be opened as a region-decodable image.
	 */
	public static Bitmap generateWallpaper(InputStream wallpaperStream, int displayWidth, int displayHeight, int orientation, Activity activity)
	{
		BitmapRegionDecoder originalBitmapDecoder = null;
		try
		{
			originalBitmapDecoder = BitmapRegionDecoder.newInstance(wallpaperStream, false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return generateWallpaper(originalBitmapDecoder, displayWidth, displayHeight, orientation, activity);
	}

	/**
	 * Returns null when the file cannot be opened as a region-decodable image.
	 */
	public static Bitmap generateWallpaper(String wallpaperImagePath, int displayWidth, int displayHeight, int orientation, Activity activity)
	{
		BitmapRegionDecoder originalBitmapDecoder = null;
		try
		{
			originalBitmapDecoder = BitmapRegionDecoder.newInstance(wallpaperImagePath, false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return generateWallpaper(originalBitmapDecoder, displayWidth, displayHeight, orientation, activity);
	}

	// Scales the central square of the image to the display and fills the remaining space with the neighbouring image parts
	private static Bitmap generateWallpaper(BitmapRegionDecoder originalBitmapDecoder, int displayWidth, int displayHeight, int orientation,
			Activity activity)
	{
		int originalRectangleSize;

		// The square's side is based on the shorter image side.
		if (originalBitmapDecoder.getWidth() > originalBitmapDecoder.getHeight())
		{
			originalRectangleSize = originalBitmapDecoder.getHeight();
		}
		else
		{
			originalRectangleSize = originalBitmapDecoder.getWidth();
		}

		Rect originalCenterRect, originalRect1, originalRect2;

		// For a 1000x800 image the side is 800 and the centre square is 320 pixels wide, spanning
		// x 340 to 660 and y 240 to 560. Its top is measured from the square side, not from the
		// image height.
		originalCenterRect = new Rect((int) ((originalBitmapDecoder.getWidth() / 2)
				- (originalRectangleSize - (originalRectangleSize * RECTANGLE_RATIO * 2.0)) / 2.0), (int) (originalRectangleSize * RECTANGLE_RATIO),
				(int) ((originalBitmapDecoder.getWidth() / 2)
						+ (originalRectangleSize - (originalRectangleSize * RECTANGLE_RATIO * 2.0)) / 2.0),
				(int) (originalRectangleSize - (originalRectangleSize * RECTANGLE_RATIO)));

		float mapsScalingRatio;
		// The display sizes are swapped when needed, so width is the longer side in landscape and
		// the shorter side in portrait. The scale then makes the square fill the display height in
		// landscape and its width in portrait; for the square above on a 1080-pixel side that is
		// 1080 / 320 = 3.375.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (displayWidth < displayHeight)
			{
				int temp = displayHeight;
				displayHeight = displayWidth;
				displayWidth = temp;
			}
			mapsScalingRatio = (float) displayHeight / (float) originalCenterRect.height();
		}
		else
		{
			if (displayWidth > displayHeight)
			{
				int temp = displayHeight;
				displayHeight = displayWidth;
				displayWidth = temp;
			}
			mapsScalingRatio = (float) displayWidth / (float) originalCenterRect.width();
		}

		// Position of the scaled square when centred on the display. Its left edge in landscape,
		// or its top edge in portrait, is the gap each side strip has to fill.
		Rect newCenterRect = new Rect((int) (displayWidth / 2 - (originalCenterRect.width() * mapsScalingRatio) / 2.0F), (int) (displayHeight / 2
				- (originalCenterRect.height() * mapsScalingRatio) / 2.0F),
				(int) (displayWidth / 2 + (originalCenterRect.width() * mapsScalingRatio) / 2.0F),
				(int) (displayHeight / 2 + (originalCenterRect.height() * mapsScalingRatio) / 2.0F));

		Bitmap newCentralBitmap = cutBitmap(originalBitmapDecoder, originalCenterRect, (int) (originalCenterRect.width() * mapsScalingRatio),
				(int) (originalCenterRect.height() * mapsScalingRatio));

		Bitmap newWallpaper;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// If the image has enough pixels beside the square, each strip is cut just wide enough
			// for the gap. On a 1920x1080 display the gap is 420, and 340 x 3.375 = 1147.5 is
			// enough, so each strip is about 124 source pixels wide. Otherwise the strips run to
			// the image edges, and the result is narrower than the display.
			if ((originalCenterRect.left * mapsScalingRatio) >= newCenterRect.left)
			{
				originalRect1 = new Rect((int) (originalCenterRect.left - (newCenterRect.left / mapsScalingRatio)), originalCenterRect.top,
						originalCenterRect.left, originalCenterRect.bottom);
				originalRect2 = new Rect(originalCenterRect.right, originalCenterRect.top,
						(int) (originalCenterRect.right + (newCenterRect.left / mapsScalingRatio)), originalCenterRect.bottom);
			}
			else
			{
				originalRect1 = new Rect(0, originalCenterRect.top, originalCenterRect.left, originalCenterRect.bottom);
				originalRect2 = new Rect(originalCenterRect.right, originalCenterRect.top, originalBitmapDecoder.getWidth(), originalCenterRect.bottom);
			}
			Bitmap newPart1Bitmap = cutBitmap(originalBitmapDecoder, originalRect1, (int) (originalRect1.width() * mapsScalingRatio),
					(int) (originalRect1.height() * mapsScalingRatio));
			Bitmap newPart2Bitmap = cutBitmap(originalBitmapDecoder, originalRect2, (int) (originalRect2.width() * mapsScalingRatio),
					(int) (originalRect2.height() * mapsScalingRatio));

			// Left strip, centre and right strip are joined and saved under the landscape name,
			// replacing the previous landscape file.
			newWallpaper = combineImages(combineImages(newPart1Bitmap, newCentralBitmap, HORIZONTAL_CONNECTION), newPart2Bitmap, HORIZONTAL_CONNECTION);
			saveBitmap(newWallpaper, GlobalConfig.getBaseDirectory() + "/icons", "android_wallpaper_landscape");
		}
		else
		{
			// The same choice along the vertical axis. On a 1080x1920 display with the image above
			// the gap is 960 - 540 = 420, and the 240 pixels above the square scale to 810, which
			// is enough. So strips about 124 pixels high are cut above and below.
			if ((originalCenterRect.top * mapsScalingRatio) >= newCenterRect.top)
			{
				originalRect1 = new Rect(originalCenterRect.left, (int) (originalCenterRect.top - (newCenterRect.top / mapsScalingRatio)),
						originalCenterRect.right, originalCenterRect.top);
				originalRect2 = new Rect(originalCenterRect.left, originalCenterRect.bottom, originalCenterRect.right,
						(int) (originalCenterRect.bottom + (newCenterRect.top / mapsScalingRatio)));
			}
			else
			{
				originalRect1 = new Rect(originalCenterRect.left, 0, originalCenterRect.right, originalCenterRect.top);
				originalRect2 = new Rect(originalCenterRect.left, originalCenterRect.bottom, originalCenterRect.right, originalBitmapDecoder.getHeight());
			}
			Bitmap newPart1Bitmap = cutBitmap(originalBitmapDecoder, originalRect1, (int) (originalRect1.width() * mapsScalingRatio),
					(int) (originalRect1.height() * mapsScalingRatio));
			Bitmap newPart2Bitmap = cutBitmap(originalBitmapDecoder, originalRect2, (int) (originalRect2.width() * mapsScalingRatio),
					(int) (originalRect2.height() * mapsScalingRatio));
			// Top strip, centre and bottom strip are joined and saved under the portrait name.
			newWallpaper = combineImages(combineImages(newPart1Bitmap, newCentralBitmap, VERTICAL_CONNECTION), newPart2Bitmap, VERTICAL_CONNECTION);
			saveBitmap(newWallpaper, GlobalConfig.getBaseDirectory() + "/icons", "android_wallpaper_portrait");
		}
		return newWallpaper;
	}
}
