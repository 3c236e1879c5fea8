package de.ixvolio.pdf2app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.wintech.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesLoader {

	private static final int DEFAULT_LIST_SIZE = 20;

	/** Type of a file that is not recognised. */
	public static final int UNKNOWN = 0;
	/** Type of a directory (category). */
	public static final int DIRECTORY = 1;
	/** Type of a pdf file. */
	public static final int PDF = 2;
	/** Type of an image file (png, jpeg, jpg). */
	public static final int IMAGE = 3;
	/** Type of a video file (mp4). */
	public static final int FILM = 4;
	public static final int PAGE = 5;

	private DatabaseManager dbManager;

	private final static String TAG = FilesLoader.class.getSimpleName();
	public static final String LOAD_CATEGORIES = "load categories";

	private final Context context;
	private String basePath;

	private class FileInfo {
		public String name;
		public int type;
	}

	private List<FileInfo> FILES;

	public FilesLoader(Context ctx, String _basePath) {
		context = ctx;
		basePath = _basePath;
		setFiles(_basePath);
		dbManager = new DatabaseManager(ctx);
	}

	/**
	 * Rebuilds the listing for path, skipping the "thumbs", "data" and "icons" entries. If the
	 * path does not exist, the old list stays cleared, or null if it was never built. A path that
	 * cannot be listed gives an empty list.
	 */
	public final synchronized void setFiles(final String path) {
		if (FILES != null) {
			FILES.clear();
		}
		final File currPath = new File(path);
		if (currPath.exists()) {
			final ArrayList<FileInfo> files = new ArrayList<FileInfo>(DEFAULT_LIST_SIZE);
			final ArrayList<FileInfo> dirs = new ArrayList<FileInfo>(DEFAULT_LIST_SIZE);
			String[] fileNames = currPath.list();
			if (fileNames == null) {
				fileNames = new String[0];
			}

			for (String f : fileNames) {
				if (!f.equals("thumbs") && !f.equals("data") && !f.equals("icons")) {
					if (new File(path + "/" + f).isDirectory()) {
						FileInfo fileInfo = new FileInfo();
						fileInfo.name = f;
						dirs.add(fileInfo);
					} else {
						FileInfo fileInfo = new FileInfo();
						fileInfo.name = f;
						files.add(fileInfo);
					}
				}
			}

			// exclude files, if there was any dir found
			if (dirs.size() > 0) {
				FILES = dirs;
			} else {
				FILES = files;
			}

			// make sure there is always a list
			if (FILES == null) {
				FILES = new ArrayList<FileInfo>();
			}
		}
	}

	public synchronized int getCount() {
		// Reports 0 when no listing was ever built.
		return FILES == null ? 0 : FILES.size();
	}

	public boolean delete(final int position) {
		File file = new File(basePath + "/" + FILES.get(position).name);
		// The entry leaves the list before the disk delete, so it is gone even when that delete
		// fails.
		FILES.remove(position);
		if (file.isDirectory()) {
			boolean success = deleteDirectory(file);
			if (success) {
				dbManager.waitForTurn();
				dbManager.getCategoriesDbAdapter().remove(file.getPath());
				dbManager.closeCategoriesDbAdapter();
			}
			return success;
		} else {
			boolean success = file.delete();
			// The database row is dropped only after a successful delete.
			if (success) {
				dbManager.waitForTurn();
				dbManager.getPDFsDbAdapter().delete(file.getPath());
				dbManager.closePDFsDbAdapter();
			}
			return success;
		}
	}

	/**
	 * Deletes recursively. Failures of children are ignored, and only the final delete of path
	 * decides the result. A missing path yields false.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			final File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return(path.delete());
	}

	public static int getType(final File file) {
		int type = UNKNOWN;

		// if it is a folder then it's simple
		if (file.isDirectory()) {
			type = FilesLoader.DIRECTORY;
		} else {
			// get the extension
			final String[] bits = file.getName().split("\\.(?=[^\\.]+$)");
			if ("pdf".equalsIgnoreCase(bits[bits.length - 1])) {
				// pdf case
				type = FilesLoader.PDF;
			} else if ("mp4".equalsIgnoreCase(bits[bits.length - 1])) {
				type = FilesLoader.FILM;
			} else if ("png".equalsIgnoreCase(bits[bits.length - 1]) || "jpeg".equalsIgnoreCase(bits[bits.length - 1])
					|| "jpg".equalsIgnoreCase(bits[bits.length - 1])) {
				type = FilesLoader.IMAGE;
			}
		}

		return type;
	}

	public Bitmap createBitmap(final int position) {
		final FileInfo item = FILES.get(position);
		// check the type
		final String[] bits = item.name.split("\\.(?=[^\\.]+$)");
		// The type is stored on the entry here, so getType(position) returns UNKNOWN (0) until
		// createBitmap has run for that position.
		if ("pdf".equalsIgnoreCase(bits[bits.length - 1])) {
			// pdf case
			item.type = FilesLoader.PDF;
		} else if ("mp4".equalsIgnoreCase(bits[bits.length - 1])) {
			item.type = FilesLoader.FILM;
		} else if ("png".equalsIgnoreCase(bits[bits.length - 1]) || "jpeg".equalsIgnoreCase(bits[bits.length - 1])
				|| "jpg".equalsIgnoreCase(bits[bits.length - 1])) {
			item.type = FilesLoader.IMAGE;
		} else {
			// Only names with an unrecognised extension are checked for being a directory.
			final File file = new File(basePath + "/" + item.name);
			if (file.isDirectory()) {
				item.type = FilesLoader.DIRECTORY;
			}
		}
		// we have the type, now create the resulting bitmap
		Bitmap result = new BitmapDrawable(basePath + "/thumbs/" + bits[0] + ".png").getBitmap();
		// Falls back to a per-type icon. UNKNOWN entries get null.
		if (result == null) {
			switch (item.type) {
			case DIRECTORY:
				result = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.folder)).getBitmap();
				break;
			case PDF:
				result = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.apvpro_icon)).getBitmap();
				break;
			case IMAGE:
				result = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.photoicon_android)).getBitmap();
				break;
			case FILM:
				result = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.video_android)).getBitmap();
				break;
			default:
				break;
			}
		}
		return result;
	}

	public int getType(final int position) {
		return FILES.get(position).type;
	}

	public String getFileName(final int position) {
		return FILES.get(position).name;
	}

	public String getFullFileName(final int position) {
		return basePath + "/" + FILES.get(position).name;
	}

	public CharSequence getDesc(final int position) {
		return FILES.get(position).name;
	}
}
