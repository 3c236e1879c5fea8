/*
 * Renders each page of a PDF as a JPEG thumbnail at 40% size into a gallery folder derived from
 * the PDF path, then draws the page's button layers and their names over it. Layer data comes from
 * the database through DatabaseManager; access is taken with waitForTurn and released with
 * closePageDbAdapter before rendering starts. Custom button images named in the page records are
 * preloaded into a byte-bounded LruCache. getButton reads that cache and falls back to static
 * bitmaps set just before rendering. A folder walk sends each PDF below a root to the same
 * renderer, and a second variant renders plain thumbnails without layers.
 */
package de.ixvolio.pdf2app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.LruCache;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.models.Layer;
import de.ixvolio.pdf2app.models.PageInfo;
import de.ixvolio.pdf2app.views.PDF_Generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThumbnailsGalleryGenerator
{
	/**
	 * Fallback button bitmaps, one per layer kind. generateThumbs sets them before rendering and
	 * getButton reads them; they are shared by all calls.
	 */
	private static Bitmap			filmButton;
	private static Bitmap			internalButton;
	private static Bitmap			externalButton;
	private static Bitmap			galleryButton;
	/**
	 * Group 1 is lazy, so it ends at the first "/" that is followed by a name without slashes or
	 * dots and then a dot. For "/sdcard/x/book.pdf" the groups are "/sdcard/x", "book" and "pdf",
	 * which gives "/sdcard/x/data/book/gallery".
	 */
	private final static Pattern	pattern	= Pattern.compile("^(.*?)/([^/.]+)\\.(.*)$");

	// Gallery folder of a PDF "<dir>/<name>.<ext>" is "<dir>/data/<name>/gallery"
	public static File getGallery(String PDFfile)
	{
		File baseFolder = new File(PDFfile);
		if (!baseFolder.exists()) baseFolder.mkdir();
		File gallery = null;
		final Matcher matcher = pattern.matcher(PDFfile);
		// The pattern is anchored at both ends, so find succeeds at most once. When the path does
		// not match, for example when the file name has no dot, null is returned.
		while (matcher.find())
		{
			gallery = new File(matcher.group(1) + "/data/" + matcher.group(2) + "/gallery");
			gallery.mkdirs();
		}
		return gallery;
	}

	/**
	 * A PDF file is rendered directly; a folder is listed, and each subfolder or PDF in it is
	 * handled recursively, skipping folders named thumbs, data or icons. Only a directly passed
	 * PDF adds to the returned count.
	 */
	public static int generateThumbs(File file, Context ctx)
	{
		int count = 0;
		if (!file.isDirectory())
		{
			if ((FilesLoader.getType(file) == FilesLoader.PDF))
			{
				count += generateThumbs(file.getPath(), ctx);
			}
		}
		else
		{
			if (!(file.getName().equals("thumbs") || file.getName().equals("data") || file.getName().equals("icons")))
			{

				File files[] = file.listFiles();
				// listFiles returns null for a folder that cannot be read, and such a folder is
				// skipped.
				if (files != null)
					for (File dir : files)
						if (dir.isDirectory() || (FilesLoader.getType(dir) == FilesLoader.PDF))
							generateThumbs(dir, ctx);
			}
		}

		return count;
	}

	/**
	 * Returns the loop counter, which ends at the document's page count, or 0 when the database
	 * has no page list for this file.
	 */
	public static int generateThumbs(String PDFfile, Context ctx)
	{
		File gallery = getGallery(PDFfile);
		// Removing the old .jpeg and .jpg files first means the f.exists() check below finds none,
		// so every page is rendered again; other files in the gallery stay.
		if (gallery.isDirectory())
		{
			String[] children = gallery.list();
			for (int i = 0; i < children.length; i++)
			{
				if (children[i].endsWith(".jpeg") || children[i].endsWith(".jpg"))
					new File(gallery, children[i]).delete();
			}
		}
		Document doc = new Document();
		doc.Close();
		MY_DEBUG.LOG("generateThumbs", "doc.open: " + PDFfile);
		doc.Open(PDFfile, "");
		int i = 0;
		// The database is entered with waitForTurn and left with closePageDbAdapter right after
		// the read, so it is not held during rendering.
		DatabaseManager manager = new DatabaseManager(ctx);
		manager.waitForTurn();
		ArrayList<PageInfo> pages = manager.getPagesDbAdapter().getPages(PDFfile);
		manager.closePageDbAdapter();
		if (pages != null)
		{
			ArrayList<String> names = new ArrayList<String>();
			// Collects the custom image path of every button kind set on any page. A path can
			// appear more than once; the cache then keeps a single entry for it.
			for (PageInfo page : pages)
			{
				if (page.getInternal_button() != null && !Utils.isNullOrEmpty(page.getInternal_button().getValue())) names.add(page
						.getInternal_button().getValue());
				if (page.getExternal_button() != null && !Utils.isNullOrEmpty(page.getExternal_button().getValue())) names.add(page
						.getExternal_button().getValue());
				if (page.getGallery_button() != null && !Utils.isNullOrEmpty(page.getGallery_button().getValue())) names.add(page
						.getGallery_button().getValue());
				if (page.getVideo_button() != null && !Utils.isNullOrEmpty(page.getVideo_button().getValue())) names.add(page
						.getVideo_button().getValue());
			}

			// The cache is bounded by pixel bytes. A 200x200 ARGB_8888 image counts 160000 bytes,
			// so about 26 of them fit in 4194304 before the least recently used one is evicted.
			final int defaultCacheSize = 4 * 1024 * 1024;
			LruCache<String, Bitmap> buttons = new LruCache<String, Bitmap>(defaultCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value)
				{
					return value.getByteCount();
				}

				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
				{
					// Every removed or replaced bitmap is recycled, so a bitmap from this cache
					// must not be drawn once it has left the cache.
					oldValue.recycle();
				}
			};

			if (names.size() > 0)
			{
				Bitmap newBitmap = null;
				// Paths that decode are cached. Paths that fail to decode are deleted from disk,
				// and their folder is deleted too once it is empty.
				for (int j = names.size() - 1; j >= 0; j--)
				{
					String bitmapPath = names.get(j);
					newBitmap = BitmapFactory.decodeFile(bitmapPath);
					File newBitmapFile = new File(bitmapPath);
					if (!Utils.isNullOrEmpty(bitmapPath) && newBitmap != null)
					{
						buttons.put(bitmapPath, newBitmap);
					}
					else
					{
						// unreadable button image: remove it and its folder if left empty
						if (newBitmapFile.exists())
						{
							newBitmapFile.delete();
							File iconDirectory = new File(newBitmapFile.getParent());
							if (iconDirectory.exists() && iconDirectory.list().length == 0) iconDirectory.delete();
						}
					}
				}
			}

			// Fallback bitmaps built from the given colour values; external link and gallery
			// buttons share the same values.
			internalButton = PDF_Generator.getColour(0, 0, 0);
			externalButton = PDF_Generator.getColour(0, 0, 255);
			galleryButton = PDF_Generator.getColour(0, 0, 255);
			filmButton = PDF_Generator.getColour(255, 255, 0);
			// White, bold, centred text of size 22 for the layer names drawn on top of the
			// buttons.
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(22f);
			paint.setTextAlign(Align.CENTER);
			paint.setFakeBoldText(true);
			Matrix mat = null;
			final float scale = 0.4f;
			mat = new Matrix(scale, -scale, 0, scale * (doc.GetPageHeight(0)));
			{
				for (i = 0; i < doc.GetPageCount(); i++)
				{
					// Each page gets its own matrix. The factor 0.4 shrinks the page, and the
					// negative vertical factor with an offset of the scaled page height mirrors
					// the y axis: on an 842-unit page, y=842 lands on row 0 and y=0 on row 336.8.
					mat = new Matrix(scale, -scale, 0, scale * (doc.GetPageHeight(i)));
					File f = new File(gallery.getPath() + File.separator + (i + 1) + ".jpg");
					if (!f.exists())
					{
						// The scaled sizes are truncated, so a 595x842 page gives a 238x336
						// bitmap.
						Bitmap bmp = Bitmap.createBitmap((int) (doc.GetPageWidth(i) * scale), (int) (doc.GetPageHeight(i) * scale),
								Config.ARGB_8888);

						Page page = doc.GetPage(i);
						// The page renders into a native buffer, which is copied into the bitmap
						// between lockBitmap and unlockBitmap and then freed before the page is
						// closed.
						int dib = Global.dibGet(0, (int) (doc.GetPageWidth(i) * scale), (int) (doc.GetPageHeight(i) * scale));
						page.RenderPrePare(dib);
						page.Render(dib, mat);
						int bmp_id = Global.lockBitmap(bmp);
						Global.drawToBmp(bmp_id, dib, 0, 0);
						Global.unlockBitmap(bmp, bmp_id);
						Global.dibFree(dib);
						page.Close();
						Canvas c = new Canvas(bmp);
						// Page records are matched to PDF pages by list position, so pages beyond
						// the stored list get no overlays.
						if (i < pages.size() && pages.get(i) != null && pages.get(i).getLayers() != null)
						{
							for (Layer textAnno : pages.get(i).getLayers())
							{
								Rect location = textAnno.getDimensions();
								// Layer rectangles are in unscaled page units and are scaled by
								// the same 0.4. The button image is stretched to fill the
								// rectangle; for a type getButton does not handle it returns null,
								// and only the name is drawn.
								Bitmap button = getButton(pages.get(i), textAnno.getType(), buttons);
								if (button != null) c.drawBitmap(button, null, new Rect((int) (location.left * scale),
										(int) (location.top * scale), (int) (location.right * scale), (int) (location.bottom * scale)), null);
								// The name is centred horizontally on the rectangle, with its
								// baseline on the rectangle's vertical midpoint.
								if (textAnno.getName() != null) c.drawText(textAnno.getName(), (location.left * scale + location.right * scale)
										/ 2, (location.bottom * scale + location.top * scale) / 2, paint);
							}
						}

						if (bmp != null)
						{
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							// Written as JPEG at quality 85. A write failure only prints the stack
							// trace, and the loop goes on with the next page.
							bmp.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
							try
							{
								f.createNewFile();
								FileOutputStream fo;
								fo = new FileOutputStream(f);
								fo.write(bytes.toByteArray());
								fo.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			doc.Close();
		}
		return i;
	}

	/**
	 * Renders plain thumbnails without overlays, but only when the gallery's file count, or the
	 * number of page records stored under id 0, differs from the PDF's page count. In that case
	 * those records are cleared first. Either way the page count is returned.
	 */
	public static int generateTermsThumbs(String PDFfile, Context ctx)
	{
		File gallery = getGallery(PDFfile);
		Document doc = new Document();
		doc.Close();
		MY_DEBUG.LOG("generateTermsThumbs", "doc.open: " + PDFfile);
		doc.Open(PDFfile, "");
		int i = 0;
		DatabaseManager manager = new DatabaseManager(ctx);
		manager.waitForTurn();
		// Every file in the gallery is counted, not only JPEGs, so any extra file there also
		// triggers the rendering branch.
		if (gallery.listFiles().length != doc.GetPageCount() || manager.getPagesDbAdapter().getPages(0L).size() != doc.GetPageCount())
		{
			manager.getPagesDbAdapter().clearPages(0L);
			manager.closePageDbAdapter();

			final float scale = 0.4f;
			Matrix mat = new Matrix(scale, -scale, 0, scale * (doc.GetPageHeight(0)));
			int i_r = 0;
			for (i = 0; i < doc.GetPageCount(); i++)
			{
				File f = new File(gallery.getPath() + File.separator + (i + 1) + ".jpg");
				if ((i + 1) % 2 > 0)
				{
					i_r = i + 2;
				}
				manager.waitForTurn();
				manager.closePageDbAdapter();
				// A page whose JPEG already exists is kept, so only missing thumbnails are
				// rendered.
				if (!f.exists())
				{
					Bitmap bmp = Bitmap.createBitmap((int) (doc.GetPageWidth(i) * scale), (int) (doc.GetPageHeight(i) * scale), Config.ARGB_8888);

					Page page = doc.GetPage(i);
					int dib = Global.dibGet(0, (int) (doc.GetPageWidth(i) * scale), (int) (doc.GetPageHeight(i) * scale));
					page.RenderPrePare(dib);
					page.Render(dib, mat);
					int bmp_id = Global.lockBitmap(bmp);
					Global.drawToBmp(bmp_id, dib, 0, 0);
					Global.unlockBitmap(bmp, bmp_id);
					Global.dibFree(dib);
					page.Close();

					if (bmp != null)
					{
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
						try
						{
							f.createNewFile();
							FileOutputStream fo;
							fo = new FileOutputStream(f);
							fo.write(bytes.toByteArray());
							fo.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			doc.Close();
		}
		else
		{
			manager.closePageDbAdapter();
			i = doc.GetPageCount();
			doc.Close();
		}
		return i;
	}

	// layer types: 3 video, 6 internal link, 7 external link, 8 gallery
	private static Bitmap getButton(PageInfo pageInfo, int buttonTypeId, LruCache<String, Bitmap> buttons)
	{
		// Each case looks up the page's custom image path in the cache and decodes and caches it
		// on a miss. It falls back to the static bitmap for that kind when there is no button
		// record, no cache or no path, or when the file does not decode.
		Bitmap bitmapButton = null;
		switch (buttonTypeId)
		{
		case 6:
			if (pageInfo.getInternal_button() != null && buttons != null)
			{
				String bitmapPath = pageInfo.getInternal_button().getValue();
				if (bitmapPath != null)
				{
					bitmapButton = buttons.get(bitmapPath);
					if (bitmapButton == null)
					{
						bitmapButton = BitmapFactory.decodeFile(bitmapPath);
						if (!Utils.isNullOrEmpty(bitmapPath) && bitmapButton != null)
						{
							buttons.put(bitmapPath, bitmapButton);
						}
						else
							bitmapButton = internalButton;
					}
				}
				else
					bitmapButton = internalButton;
			}
			else
				bitmapButton = internalButton;
			break;
		case 7:
			if (pageInfo.getExternal_button() != null && buttons != null)
			{
				String bitmapPath = pageInfo.getExternal_button().getValue();
				if (bitmapPath != null)
				{
					bitmapButton = buttons.get(bitmapPath);
					if (bitmapButton == null)
					{
						bitmapButton = BitmapFactory.decodeFile(bitmapPath);
						if (!Utils.isNullOrEmpty(bitmapPath) && bitmapButton != null)
						{
							buttons.put(bitmapPath, bitmapButton);
						}
						else
							bitmapButton = externalButton;
					}
				}
				else
					bitmapButton = externalButton;
			}
			else
				bitmapButton = externalButton;
			break;
		case 8:
			if (pageInfo.getGallery_button() != null && buttons != null)
			{
				String bitmapPath = pageInfo.getGallery_button().getValue();
				if (bitmapPath != null)
				{
					bitmapButton = buttons.get(bitmapPath);
					if (bitmapButton == null)
					{
						bitmapButton = BitmapFactory.decodeFile(bitmapPath);
						if (!Utils.isNullOrEmpty(bitmapPath) && bitmapButton != null)
						{
							buttons.put(bitmapPath, bitmapButton);
						}
						else
							bitmapButton = galleryButton;
					}
				}
				else
					bitmapButton = galleryButton;
			}
			else
				bitmapButton = galleryButton;
			break;
		case 3:
			if (pageInfo.getVideo_button() != null && buttons != null)
			{
				String bitmapPath = pageInfo.getVideo_button().getValue();
				if (bitmapPath != null)
				{
					bitmapButton = buttons.get(bitmapPath);
					if (bitmapButton == null)
					{
						bitmapButton = BitmapFactory.decodeFile(bitmapPath);
						if (!Utils.isNullOrEmpty(bitmapPath) && bitmapButton != null)
						{
							buttons.put(bitmapPath, bitmapButton);
						}
						else
							bitmapButton = filmButton;
					}
				}
				else
					bitmapButton = filmButton;
			}
			else
				bitmapButton = filmButton;
			break;
		}
		return bitmapButton;
	}
}
