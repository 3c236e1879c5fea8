/*
 * Supplies covers for one folder of the magazine library. At construction it reads the categories
 * stored under the base path from the database, ordered by position, and falls back to the PDFs
 * there when no categories exist. Each item's cover is a PNG from the folder's thumbs directory,
 * with a folder or PDF icon as fallback, and its caption is the item's name. Deleting an item
 * removes its file or directory, its data directory, database rows and thumbnail before dropping
 * it from the list. Database work is done in blocks that start with waitForTurn and end with
 * close, closing each table adapter used in between.
 */
package de.ixvolio.pdf2app.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.SparseArray;

import de.ixvolio.pdf2app.database.DatabaseManager;
import de.ixvolio.pdf2app.database.PDFDBAdapter;
import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.pdf2app.helpers.FilesLoader;
import de.ixvolio.pdf2app.models.Category;
import de.ixvolio.wintech.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MagazinesImageAdapter extends AbstractCoverFlowImageAdapter {

    private static final String TAG = MagazinesImageAdapter.class.getSimpleName();

    /**
     * Item type codes used by getType and by the fallback-icon choice in createBitmap.
     */
    public static final int UNKNOWN = 0;
    public static final int DIRECTORY = 1;
    public static final int PDF = 2;
    public static final int IMAGE = 3;
    public static final int FILM = 4;

    /**
     * Adapter-wide type that picks the fallback icon: DIRECTORY while categories are listed, PDF
     * after the fallback to PDFs.
     */
    private int fileType = DIRECTORY;

    private ArrayList<Category> files;

    private String basePath;
    private Context context;
    private FilesLoader loader;
    private DatabaseManager dbManager;

    /**
     * Download flags keyed by list position; a missing key reads as not downloading.
     */
    private SparseArray<Boolean> downloading = new SparseArray<Boolean>();

    public Comparator<Category> myComparator = new Comparator<Category>() {

        public int compare(Category obj1, Category obj2) {
            // Sorts ascending by stored position, and equal positions compare as 0, so
            // Collections.sort keeps their database order.
            return ((obj1.getPosition() > obj2.getPosition()) ? 1
                    : (obj1.getPosition() == obj2.getPosition() ? 0 : -1));
        }
    };

    public MagazinesImageAdapter(Context context, String path) {
        super();
        this.basePath = path;
        this.context = context;
        Log.d("DEBUG", "MagazinesImageAdapter + basePath: " + basePath);
        dbManager = new DatabaseManager(context);
        dbManager.waitForTurn();
        files = dbManager.getCategoriesDbAdapter().getCategories(basePath, true);
        Collections.sort(files, myComparator);
        dbManager.closeCategoriesDbAdapter();

        // when there are no categories, search for pdfs
        if (files.size() == 0) {
            Log.d("DEBUG", "categories not loaded");
            // With no categories, the same list holds PDF records and fileType switches to PDF,
            // which changes the fallback cover icon.
            files = dbManager.getPDFsDbAdapter().getPDFs(path, true);
            fileType = PDF;
            dbManager.closePDFsDbAdapter();
            Log.d("DEBUG", "MagazinesImageAdapter pdfs files size: " + files.size());
        } else {
            Log.d("DEBUG", "categories loaded");
        }
        dbManager.close();

        this.notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return files.size();
    }

    @Override
    protected Bitmap createBitmap(final int aPosition) {

        // The regex splits only at the last dot, so "issue.v2.pdf" gives "issue.v2" and "pdf", and
        // a name without a dot stays whole; the thumbnail is then basePath/thumbs/<stem>.png.
        final String[] bits = getFileName(aPosition).split("\\.(?=[^\\.]+$)");
        Bitmap bitmap = new BitmapDrawable(basePath + "/thumbs/" + bits[0] + ".png").getBitmap();

        // When no thumbnail loads, the icon depends on the adapter-wide fileType rather than on
        // the item; UNKNOWN, IMAGE and FILM leave the bitmap null.
        if (bitmap == null) {
            switch (fileType) {
                case (MagazinesImageAdapter.UNKNOWN):
                    break;
                case (MagazinesImageAdapter.DIRECTORY):
                    bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.folder)).getBitmap();
                    break;
                case (MagazinesImageAdapter.PDF):
                    bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.apvpro_icon))
                            .getBitmap();
                    break;
                case (MagazinesImageAdapter.IMAGE):
                case (MagazinesImageAdapter.FILM):
                default:
                    break;
            }
        }

        bitmapMap.put(aPosition, new WeakReference<Bitmap>(bitmap));
        return bitmap;
    }

    public int getType(final int position) {
        int result;
        // For a non-empty list the type is decided per item from isPdf; fileType is returned only
        // for an empty or absent list.
        if (files != null) {
            if (files.size() > 0) {
                Category cat = files.get(position);
                // Per-item type.
                result = (cat.isPdf() ? PDF : DIRECTORY);
            } else {
                result = fileType;
            }
        } else {
            result = fileType;
        }

        return result;
    }

    /**
     * Returns the file name (without directories) of the item at the given position
     *
     * @param aPosition
     */
    public String getFileName(final int aPosition) {
        final String fName = files.get(aPosition).getPath();
        // Returns everything after the last '/'; a path without '/' comes back whole, because
        // lastIndexOf returns -1.
        return fName.substring(fName.lastIndexOf('/') + 1, fName.length());
    }

    public String getFullFileName(final int aPosition) {
        return files.get(aPosition).getPath();
    }

    @Override
    public CharSequence getDesc(final int aPosition) {
        return files.get(aPosition).getName();
    }

    private boolean checkFile(String fileName) {
        MY_DEBUG.LOG("DEBUG", "pdf checkFile " + (new File(fileName)).exists());
        return (new File(fileName)).exists();
    }

    public boolean delete(final int aPosition) {
        Log.d("DEBUG", "Deleting position: " + aPosition);
        Category item = files.get(aPosition);

        checkFile(item.getPath());
        File file = new File(item.getPath());
        boolean res;
        Log.d("DEBUG", "Deleting Path: " + item.getPath());
        if (file.isDirectory()) {
            res = FilesLoader.deleteDirectory(file);
            if (res) {
                dbManager.waitForTurn();
                dbManager.getCategoriesDbAdapter().remove(file.getPath());
                dbManager.closeCategoriesDbAdapter();
                dbManager.close();
            }
        } else {
            res = file.delete();
            // The data directory sits beside the file under data/ and is named after the file
            // minus its last four characters, e.g. dir/mag12.pdf gives dir/data/mag12.
            File magFile = new File(file.getParentFile() + "/data/" +
                    file.getName().substring(0, file.getName().length() - 4));

            boolean res2 = FilesLoader.deleteDirectory(magFile);

            // Remove the PDF from the DB
            dbManager.waitForTurn();
            // The PDF row is removed whatever file.delete returned.
            dbManager.getPDFsDbAdapter().delete(file.getPath());
            dbManager.closePDFsDbAdapter();
            dbManager.close();

            // Delete the related pages from DB
            if (res2) {
                // The magazine id is the text between the last 'g' and the last '.', e.g.
                // mag12.pdf gives 12; a name of another shape makes parseInt throw.
                int magId = Integer.parseInt(file.getName().substring(
                        file.getName().lastIndexOf('g') + 1,
                        file.getName().lastIndexOf('.')));
                dbManager.waitForTurn();
                dbManager.getPagesDbAdapter().deletePages(magId);
                dbManager.closePageDbAdapter();
                dbManager.close();
            }
        }

        // The thumbnail name has to be worked out before files.remove below, because getFileName
        // reads the list entry at this position.
        bitmapMap.remove(aPosition);
        String[] bits = getFileName(aPosition).split("\\.(?=[^\\.]+$)");
        Log.d("DEBUG", "BITMAP REMOVED");
        File cover = new File(basePath + "/thumbs/" + bits[0] + ".png");

        Log.d("DEBUG", "deleting thumbs: " + cover);
        if (cover != null && cover.exists()) {
            cover.delete();
        }

        // Removing shifts later items down one position; the gallery only sees this after a
        // data-set notification.
        files.remove(aPosition);
        dbManager.close();
        // Returns only whether the file or directory itself was deleted; the outcome of the
        // cleanup steps is not reported.
        return res;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    protected boolean isNew(int aPosition) {
        Category cat = files.get(aPosition);
        boolean result = false;

        if (cat.isPdf()) {
            // For PDFs the "new" badge comes from a bit flag in the stored state, and for
            // categories from the category's own flag.
            result = ((files.get(aPosition).getState() & PDFDBAdapter.NEW) > 0);
        } else {
            if (cat.isNew())
                result = true;

            dbManager.waitForTurn();
            dbManager.getPDFsDbAdapter().getPDFs(cat.getPath());
            dbManager.closePDFsDbAdapter();
            dbManager.close();
        }
        return result;
    }

    @Override
    protected boolean isChanged(int aPosition) {
        Category cat = files.get(aPosition);
        boolean result = false;
        // True only for a non-PDF category flagged as new; every branch logs the flag.
        if (!cat.isPdf())
            if (cat.isNew()) {
                Log.d("DEBUG", "category " + cat.getName() + " is new: " + cat.isNew());
                result = true;
            } else
                Log.d("DEBUG", "category " + cat.getName() + " is new: " + cat.isNew());

        else
            Log.d("DEBUG", "not category " + cat.getName() + " is new: " + cat.isNew());

        return result;
    }

    @Override
    public boolean isPermanent(int item) {
        return false;
    }

    @Override
    public boolean isDownloading(int item) {
        Boolean result = downloading.get(item);
        return result == null ? false : result;
    }

    public void startDownloading(int item) {
        downloading.put(item, true);
        // notifyDataSetInvalidated makes the gallery rebuild its views, so the spinner appears or
        // disappears.
        this.notifyDataSetInvalidated();
    }

    public void stopDownloading(int item) {
        downloading.put(item, false);
        this.notifyDataSetInvalidated();
    }

    public Category getfile(int position) {
        return files.get(position);
    }

    public SparseArray<Boolean> getDownloading() {
        return downloading;
    }

    public void setDownloading(SparseArray<Boolean> downloading) {
        this.downloading = downloading;
    }

    public void stopDownloadingById(final Long id) {
        // Ids of 0 or less are ignored. Only the first item with a matching id is cleared, and
        // unlike stopDownloading this does not refresh the views.
        if (id > 0) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getId() == id.longValue()) {
                    downloading.put(i, false);
                    break;
                }
            }
        }
    }

}
