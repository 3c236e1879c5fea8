/*
 * Supplies cover views for the cover-flow gallery. Each position's bitmap comes from the
 * subclass's createBitmap and is held in a weak-reference cache. getView places it into an
 * inflated or recycled cover layout together with a caption, a "new" badge and a download spinner,
 * asking the overridable hook methods for their state on each call. setWidth and setHeight must be
 * called before views are inflated, since getView uses that size for the image layout, the caption
 * width and the offsets.
 */
package de.ixvolio.pdf2app.coverflow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixvolio.pdf2app.activities.CoverFlowActivity;
import de.ixvolio.wintech.R;

import java.lang.ref.WeakReference;

/**
 * This class is the abstraction of how images are presented in cover flow. Clients need to implement
 * the loading method in order to create the bitmap for a position.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    @SuppressWarnings("unused") private static final String TAG =
            AbstractCoverFlowImageAdapter.class.getSimpleName();

    /*
     * This is imageview width, height
     */
    private float width = 0.0f;
    private float height = 0.0f;

    /**
     * Per-position cache of weakly held bitmaps; the garbage collector may clear any entry at any
     * time, after which getItem rebuilds it, and subclasses may write to it as well.
     */
    protected final SparseArray<WeakReference<Bitmap>> bitmapMap =
            new SparseArray<WeakReference<Bitmap>>();

    /**
     * Called only on a cache miss; a null result is cached as an empty reference, so the next
     * getItem call tries to build it again.
     */
    protected abstract Bitmap createBitmap(final int position);

    @Override
    public final Bitmap getItem(final int aPosition) {
        Bitmap bitmap = null;
        final WeakReference<Bitmap> weakBitmapReference = bitmapMap.get(aPosition);

        // A missing entry and a collected bitmap both fall through to createBitmap, so a position
        // is rebuilt whenever memory pressure has cleared it.
        if (weakBitmapReference != null) {
            bitmap = weakBitmapReference.get();
            if (bitmap != null) return bitmap;
        }

        bitmap = createBitmap(aPosition);
        bitmapMap.put(aPosition, new WeakReference<Bitmap>(bitmap));

        return bitmap;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public final synchronized long getItemId(final int aPosition) {
        // The position serves as the item id.
        return aPosition;
    }

    public synchronized void setWidth(final float width) {
        this.width = width;
    }

    public synchronized void setHeight(final float height) {
        this.height = height;
    }

    protected CharSequence getDesc(final int aPosition) {
        return "";
    }

    protected boolean isNew(final int aPosition) {
        return false;
    }

    protected boolean isChanged(final int aPosition) {
        return false;
    }

    public boolean isPermanent(final int aPosition) {
        return false;
    }

    public boolean isDownloading(final int aPosition) {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public final synchronized View getView(final int aPosition, final View aReusedView,
            final ViewGroup viewGroup) {
        // the reused view is recycled instead of inflating a new one
        RelativeLayout imageContainer = null;
        final Context context = viewGroup.getContext();
        ImageView imageView = null;
        ImageView newIcon = null;
        TextView text = null;
        // The width and height are applied only when inflating, so a recycled view keeps the size
        // it got at its first inflation even if setWidth or setHeight was called since.
        if (aReusedView == null) {
            // inflate R.layout.cover_flow_cover and get image
            LayoutInflater li =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageContainer = (RelativeLayout) li.inflate(R.layout.cover_flow_cover, null);
            imageView = (ImageView) imageContainer.findViewById(R.id.icon_image);
            // set new layout parameters
            final RelativeLayout.LayoutParams newLp =
                    new RelativeLayout.LayoutParams((int) width, (int) height);

            imageView.setLayoutParams(newLp);
        } else {
            imageContainer = (RelativeLayout) aReusedView;
            imageView = (ImageView) imageContainer.findViewById(R.id.icon_image);
        }

        // get image and set image bitmap
        final Bitmap bitmap = getItem(aPosition);
        // getItem may call createBitmap here, so a cache miss does the bitmap load inside getView.
        imageView.setImageBitmap(bitmap);

        newIcon = (ImageView) imageContainer.findViewById(R.id.icon_new);
        if (this.isNew(aPosition)) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }

        ProgressBar download = (ProgressBar) imageContainer.findViewById(R.id.downloadNotifier);

        if (this.isDownloading(aPosition)) {
            // Moves the spinner down by half the gap between the cover height and the bitmap
            // height, e.g. height 400 and a 300-pixel bitmap give 50. This needs a non-null bitmap
            // for a downloading item.
            download.setTranslationY((height - bitmap.getHeight()) / 2);
            download.setVisibility(View.VISIBLE);
        } else {
            download.setVisibility(View.GONE);
        }

        text = (TextView) imageContainer.findViewById(R.id.icon_text);
        // Phones get a fixed two-line caption, while other devices keep the layout's line
        // settings.
        if (CoverFlowActivity.isPhone) {
            text.setLines(2);
            text.setMaxLines(2);
        }
        text.setWidth((int) width);
        text.setText(getDesc(aPosition));
        // In portrait the caption is lifted by a fifth of the cover height, e.g. -80 for height
        // 400.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            text.setTranslationY(-height / 5);
        return imageContainer;
    }

}
