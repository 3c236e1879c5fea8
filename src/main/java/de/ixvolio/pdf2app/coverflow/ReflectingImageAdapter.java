package de.ixvolio.pdf2app.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Wraps a cover adapter and draws each of its covers with a mirrored, fading reflection below it.
 * Caption, NEW badge and downloading state are those of the linked adapter.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {

    private final AbstractCoverFlowImageAdapter linkedAdapter;

    /** Space in pixels between the cover and its reflection. */
    private float reflectionGap;

    /** Height of the reflection as a share of the cover's height. */
    private float imageReflectionRatio;

    public ReflectingImageAdapter(final AbstractCoverFlowImageAdapter linkedAdapter) {
        super();
        this.linkedAdapter = linkedAdapter;
    }

    public void setReflectionGap(final float reflectionGap) {
        this.reflectionGap = reflectionGap;
    }

    public void setWidthRatio(final float imageReflectionRatio) {
        this.imageReflectionRatio = imageReflectionRatio;
    }

    public AbstractCoverFlowImageAdapter getLinkedAdapter() {
        return linkedAdapter;
    }

    @Override
    public int getCount() {
        return linkedAdapter.getCount();
    }

    @Override
    protected Bitmap createBitmap(final int position) {
        final Bitmap original = linkedAdapter.getItem(position);
        if (original == null) {
            return null;
        }
        final int width = original.getWidth();
        final int height = original.getHeight();
        final int reflectionHeight = (int) (height * imageReflectionRatio);
        final int gap = (int) reflectionGap;

        // The bottom part of the cover, flipped upside down.
        final Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        Bitmap reflection = null;
        if (reflectionHeight > 0) {
            reflection = Bitmap.createBitmap(original, 0, height - reflectionHeight, width,
                    reflectionHeight, matrix, false);
        }

        final Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        if (reflection != null) {
            canvas.drawBitmap(reflection, 0, height + gap, null);
            // Fades the reflection from half transparent at its top to invisible at its bottom.
            final Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(), 0x70ffffff,
                    0x00ffffff, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, height + gap, width, result.getHeight(), paint);
            reflection.recycle();
        }
        return result;
    }

    @Override
    protected CharSequence getDesc(final int position) {
        return linkedAdapter.getDesc(position);
    }

    @Override
    protected boolean isNew(final int position) {
        return linkedAdapter.isNew(position);
    }

    @Override
    public boolean isDownloading(final int position) {
        return linkedAdapter.isDownloading(position);
    }
}
