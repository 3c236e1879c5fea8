package de.ixvolio.pdf2app.gallery;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.FilesLoader;
import de.ixvolio.pdf2app.helpers.YesNoDialog;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.wintech.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter over the categories under basePath, or over its PDFs when there are no categories. The
 * choice is fixed at construction and stored in fileType.
 */
public class ListViewAdapter extends BaseAdapter {
	private Context mContext;
	private FilesLoader loader;
	private boolean delete = false;
	private ArrayList<Category> files;
	private String basePath;
	/**
	 * FilesLoader.DIRECTORY for categories, FilesLoader.PDF for PDFs.
	 */
	private int fileType = FilesLoader.DIRECTORY;	//indicates whether this view shows pdfs or dirs
	private SparseArray<Boolean> downloading;	//a list indicating for all positions, whether a download is currently active for them
	/**
	 * Icon cache keyed by list position. Weak references let the system reclaim bitmaps, so a
	 * cleared entry is reloaded on demand.
	 */
	protected final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<Integer, WeakReference<Bitmap>>();
	private DatabaseManager dbManager;

	public ListViewAdapter(Context ctx, String _basePath) {
		mContext = ctx;
		loader = new FilesLoader(ctx, _basePath);
		basePath = _basePath;
		if (downloading == null) {
			downloading = new SparseArray<Boolean>();
		}
		// initialize the list of files/categories
		dbManager = new DatabaseManager(mContext);
		// Every database access in this class is bracketed by waitForTurn() before it and close()
		// after it.
		dbManager.waitForTurn();
		files = dbManager.getCategoriesDbAdapter().getCategories(_basePath);
		// Categories take precedence. PDFs are listed only when the path has no categories.
		if (files.size() == 0) {
			files = dbManager.getPDFsDbAdapter().getPDFs(_basePath, false);
			fileType = FilesLoader.PDF;
			dbManager.closePDFsDbAdapter(false);
		}
		dbManager.closeCategoriesDbAdapter();
		dbManager.close();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Category getItem(int position) {
		// Returns null rather than throwing for an out-of-range position.
		return position >= 0 && position < files.size() ? files.get(position) : null;
	}

	public int getType() {
		return fileType;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so callers must use the position and not the id.
		return 0;
	}

	public String getFileName(int position) {
		final String filename = files.get(position).getPath();
		// Keeps the part after the last '/'. A path without '/' is returned whole.
		return filename.substring(filename.lastIndexOf('/') + 1,filename.length());
	}

	/**
	 * method to create a listing icon. there are two possible options:
	 * a) the icon has not yet been created -> look for the icon on filesystem, load it. Add it to bitmap list.
	 * b) the icon was created already -> it's in the bitmap list. Show it.
	 * If no icon is found on the filesystem, a default icon for the file type is used.
	 */
	protected Bitmap createBitmap(final int position) {
		WeakReference<Bitmap> reference = null;
		Bitmap result = null;
		// load the file name and strip the file extension
		final String[] bits = getFileName(position).split("\\.(?=[^\\.]+$)");
		// filter whether the position can be found in bitmapMap
		reference = bitmapMap.get(position);
		if (reference != null) {
			result = reference.get();
		}
		if (result == null) {
			// search for the image in the filesystem
			result = new BitmapDrawable(basePath + "/thumbs/" + bits[0] + ".png").getBitmap();
			if (result == null) {
				switch (fileType) {
				case FilesLoader.DIRECTORY:
					result = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.folder)).getBitmap();
					break;
				case FilesLoader.PDF:
					result = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.apvpro_icon)).getBitmap();
					break;
				default:
					break;
				}
			}
			// add the image
			bitmapMap.put(position, new WeakReference<Bitmap>(result));
		}
		return result;
	}

	@Override
	public View getView(final int position, View contentV, ViewGroup parent) {
		// A fresh view is inflated on every call and the recycled view is not reused.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentV = inflater.inflate(R.layout.image_text, null);

		TextView text = (TextView) contentV.findViewById(R.id.icon_text);
		text.setText(files.get(position).getName() + "\n"
				+ "                                                       "
				+ "                                                       "
				+ "                                                       \n");

		text.setTextColor(Color.BLACK);
		text.setTypeface(Typeface.DEFAULT);
		text.setSelected(true);

		ImageView iv = (ImageView) contentV.findViewById(R.id.icon_image);

		// check the resolution
		Display display = ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		LayoutParams params;
		// The longer screen side is tested: width in landscape, height in portrait. Above 2000 px
		// the image frame is 320x640, otherwise 160x240.
		if (parent.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (width > 2000) {
				params = new LayoutParams(320, 640);
			} else {
				params = new LayoutParams(160, 240);
			}
		} else {
			if (height > 2000) {
				params = new LayoutParams(320, 640);
			} else {
				params = new LayoutParams(160, 240);
			}
		}
		iv.setLayoutParams(params);
		iv.setScaleType(ScaleType.CENTER_INSIDE);

		iv.setImageBitmap(createBitmap(position));

		MY_DEBUG.LOG(this.getClass(), "filetype list " + fileType);
		ImageView ivdelete = (ImageView) contentV.findViewById(R.id.delete);
		// The position is captured when the view is built and is handed to the dialog under the
		// key "position".
		ivdelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				DialogFragment newFragment;

				// Categories and PDFs get different confirmation texts.
				if (fileType == FilesLoader.DIRECTORY) {
					newFragment = YesNoDialog.newInstance(R.string.confirm_delete_category, 0, bundle);
				} else {
					newFragment = YesNoDialog.newInstance(R.string.confirm_delete, 0, bundle);
				}
				newFragment.show(((Activity) mContext).getFragmentManager(), "dialog");
			}
		});

		ImageView newIcon = (ImageView) contentV.findViewById(R.id.icon_new);
		dbManager.waitForTurn();
		PDFDBAdapter pdfDbAdapter = dbManager.getPDFsDbAdapter();
		pdfDbAdapter.getPDFs(files.get(position).getPath());
		dbManager.closePDFsDbAdapter();
		dbManager.close();
		// PDFs read the NEW bit of their state. Categories use their own isNew() flag.
		if (isNew(position)) {
			newIcon.setVisibility(View.VISIBLE);
		} else {
			newIcon.setVisibility(View.GONE);
		}

		final ProgressBar downloadNotifier = (ProgressBar) contentV.findViewById(R.id.downloadNotifier);
		LayoutParams paramsNotifier = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
		if (isDownloading(position)) {
			downloadNotifier.setLayoutParams(paramsNotifier);
			downloadNotifier.setVisibility(View.VISIBLE);
		} else {
			downloadNotifier.setVisibility(View.GONE);
		}

		// setDelete() only takes effect on views built after it is called.
		if (delete) {
			contentV.findViewById(R.id.delete).setVisibility(View.VISIBLE);
		} else {
			contentV.findViewById(R.id.delete).setVisibility(View.GONE);
		}

		return contentV;
	}

	public boolean isPermanent(final int position) {
		// True when the PERMANENT bit is set in the item's state.
		return (files.get(position).getState() & PDFDBAdapter.PERMANENT) > 0;
	}

	/**
	 * @return the loader
	 */
	public FilesLoader getLoader() {
		return loader;
	}

	public void setDelete(final boolean on) {
		this.delete = on;
	}

	/**
	 * Deletes the item from disk, from the database and from this list. The return value only
	 * reflects deletion of the main file or directory.
	 */
	public boolean delete(final int position) {
		Category c = files.get(position);
		File file = new File(c.getPath());
		// now check if it is a directory or a file and delete accordingly
		boolean result;
		if (file.isDirectory()) {
			result = FilesLoader.deleteDirectory(file);
			// The category row is removed only when the directory is really gone.
			if (result) {
				dbManager.waitForTurn();
				dbManager.getCategoriesDbAdapter().remove(file.getPath());
				dbManager.closeCategoriesDbAdapter();
				dbManager.close();
			}
		} else {
			result = file.delete();
			File mfile = new File(file.getParentFile() + "/data/" + file.getName().substring(0, file.getName().length() - 4));
			boolean pRes = FilesLoader.deleteDirectory(mfile);
			dbManager.waitForTurn();
			// The PDF row is deleted whether or not the file deletion succeeded.
			dbManager.getPDFsDbAdapter().delete(file.getPath());
			dbManager.closePDFsDbAdapter();
			dbManager.close();
			if (pRes) {
				// The page id is the text between the last 'g' and the last '.'. For example,
				// "abcg12.pdf" gives 12. Without a 'g', the text starts at index 0.
				int id = Integer.parseInt(file.getName().substring(file.getName().lastIndexOf('g') + 1, file.getName().lastIndexOf('.')));
				dbManager.waitForTurn();
				dbManager.getPagesDbAdapter().deletePages(id);
				dbManager.closePageDbAdapter();
				dbManager.close();
			}
		}
		// the items after the deleted one move up a position, so the icons cached by position go
		// and their download flags move with them
		bitmapMap.clear();
		for (int i = position; i < files.size() - 1; i++) {
			downloading.put(i, downloading.get(i + 1));
		}
		downloading.remove(files.size() - 1);
		// remove the thumbnail
		final String[] bits = getFileName(position).split("\\.(?=[^\\.]+$)");
		File icon = new File(basePath + "/thumbs/" + bits[0] + ".png");
		if (icon != null && icon.exists()) {
			icon.delete();
		}

		// finally remove the file from list
		files.remove(position);

		return result;
	}

	protected boolean isNew(final int position) {
		boolean result = false;
		// check if it is a pdf or a directory
		final Category file = files.get(position);
		if (file.isPdf()) {
			result = (files.get(position).getState() & PDFDBAdapter.NEW) > 0;
		} else {
			if (file.isNew()) {
				result = true;
			}
		}
		return result;
	}

	public boolean isDownloading(final int position) {
		final Boolean value = downloading.get(position);
		return value != null && value; 
	}

	public void startDownloading(final int position) {
		downloading.put(position, true);
		// Invalidating forces every visible row to be rebuilt, so the progress bar shows up.
		notifyDataSetInvalidated();
	}

	public void stopDownloading(final int position) {
		downloading.put(position, false);
		notifyDataSetInvalidated();
	}

	public SparseArray<Boolean> getDownloading() {
		return downloading;
	}

	public void setDownloading(SparseArray<Boolean> downloading) {
		this.downloading = downloading;
	}

	public void stopDownloadingById(Long currentMagId) {
		// Ids of 0 or less mean no download and are ignored. Only the first matching position is
		// cleared, and the list is not invalidated.
		if (currentMagId > 0) {
			// there was a magazine downloading -> set "downloading == false" at its adapter position
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).getId() == currentMagId.longValue()) {
					downloading.put(i, false);
					return;
				}
			}
		}
	}
}
