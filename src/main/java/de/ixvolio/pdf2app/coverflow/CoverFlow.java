/*
 * Turns Gallery into a 3D cover flow by rotating each child's image about its vertical axis and
 * shifting it in depth according to how far its center lies from the gallery's center, using a
 * static transformation built with a graphics Camera. Cover size, reflection settings and gap come
 * from XML attributes. setAdapter then scales that size to the display, hands it to the adapter
 * and, when reflection is on, installs a ReflectingImageAdapter built on the given adapter in its
 * place. onSizeChanged caches the center the transformations compare against, and a lock flag
 * turns off touch handling.
 */
package de.ixvolio.pdf2app.coverflow;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import de.ixvolio.wintech.R;

public class CoverFlow extends Gallery {

    /*
     * Graphics Camera used for transforming the matrix of ImageViews
     */
    private final Camera mCamera = new Camera();

    /*
     * The maximum angle the Child ImageView will be rotated by
     */
    private int mMaxRotationAngle = 60;

    /**
     * Cover size in pixels; setAdapter may shrink these values and the reflection ratio in place
     * to fit the display, so later calls see the scaled values.
     */
    private float imageWidth;
    private float imageHeight;

    private boolean withReflection;

    private float imageReflectionRatio;
    private float reflectionGap;

    /**
     * While true, the touch hooks below ignore all input.
     */
    private boolean isLocked = false;

    private ReflectingImageAdapter reflectAdapter;

    /*
     * The Centre of the Coverflow
     */
    private int mCoveflowCenter;
    /*
     * The Maximum Z depth the ImageView will be translated by
     */
    private int mMaxZoom = -120;

    public CoverFlow(final Context context) {
        super(context);
        // Without static transformations enabled, getChildStaticTransformation would not be
        // called. This constructor skips parseAttributes, so size, reflection, ratio and gap stay
        // zero or false until their setters are used.
        this.setStaticTransformationsEnabled(true);

    }

    public CoverFlow(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public CoverFlow(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
        this.setStaticTransformationsEnabled(true);
    }

    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        // Only the abstract cover adapter is accepted, because its width and height setters are
        // needed below.
        if (adapter instanceof AbstractCoverFlowImageAdapter == false)
            throw new IllegalArgumentException("The adapter should derive from "
                    + AbstractCoverFlowImageAdapter.class.getName());

        AbstractCoverFlowImageAdapter coverflowAdapter = (AbstractCoverFlowImageAdapter) adapter;
        // scale pictures size correctly
        WindowManager w = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE));
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // The larger and smaller sides are used because the reported width and height swap with
        // orientation.
        int sizeBigger = Math.max(widthPixels, heightPixels);
        int sizeSmaller = Math.min(widthPixels, heightPixels);
        
        int maxSize = sizeBigger;
        float percent;
        // displaySize
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxSize = sizeSmaller;
            percent = maxSize / imageHeight;
        } else {
            percent = maxSize / imageHeight;

        }

        // Only covers taller than the limit are scaled; for any other cover percent is computed
        // but not applied.
        if (imageHeight > maxSize) {
            imageHeight = (int) (imageHeight * percent);
            imageWidth = (int) (imageWidth * percent);
            imageReflectionRatio = imageReflectionRatio * percent;
        }

        /*
         * set adaper parameters also for tell each image the width and height, in order to scale the
         * bitmap using these parameters
         */
        coverflowAdapter.setWidth(imageWidth);
        coverflowAdapter.setHeight(imageHeight);
        /*
         * if reflection method is on, user reflection adapter
         */
        if (this.withReflection) {
            reflectAdapter = new ReflectingImageAdapter(coverflowAdapter);
            reflectAdapter.setReflectionGap(reflectionGap);
            reflectAdapter.setWidthRatio(imageReflectionRatio);
            reflectAdapter.setWidth(imageWidth);
            reflectAdapter.setHeight(imageHeight * (1f + imageReflectionRatio));
            super.setAdapter(reflectAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    public int getMaxRotationAngle() {
        return this.mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.mMaxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return this.mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.mMaxZoom = maxZoom;
    }

    /**
     * Get the Center of the Coverflow
     *
     * @return The center of this Coverflow.
     */
    public int getCenterOfCoverflow() {
        // Center of the content area in the gallery's own coordinates, e.g. width 1000 with
        // paddings 20 and 40 gives 470 + 20 = 490.
        return (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2
                + this.getPaddingLeft();
    }

    /**
     * Get the Center of the View
     *
     * @param view The View to get the center of
     * @return The center of the given View.
     */
    public static int getCenterOfView(View view) {
        // Horizontal center of the view in its parent's coordinates, the same space as
        // getCenterOfCoverflow.
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Offsets all children by a zero offset and invalidates them.
     *
     * @return the applied offset, always 0
     */
    private int offsetChildrenLeftAndRight() {
        // Shifts every child by 0 and invalidates it, so the net effect is a redraw request for
        // all children; the returned offset is always 0.
        int offset = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
            getChildAt(i).invalidate();
        }
        return offset;
    }

    /**
     * {@inheritDoc}
     *
     * @see #setStaticTransformationsEnabled(boolean)
     */
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        // The child's center in the gallery's coordinates, comparable with the cached
        // mCoveflowCenter.
        final int childCenter = getCenterOfView(child) + offsetChildrenLeftAndRight();
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        // The framework passes a Transformation object to write into, so it is cleared and set to
        // matrix-only before this child's matrix is built.
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        // The rotation is built from the inner image view, which the cover layout must contain
        // under the id icon_image.
        ImageView iv = (ImageView) child.findViewById(R.id.icon_image);
        if (childCenter == mCoveflowCenter) {
            transformImageBitmap(iv, t, 0);
        } else {
            // The angle grows linearly with the offset measured in child widths and keeps its
            // sign. Center 540, child center 840 and width 300 give -60, while a child 450 pixels
            // away would give -90 and is clamped to -60 below.
            rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);

            if (Math.abs(rotationAngle) > mMaxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
            }

            transformImageBitmap(iv, t, rotationAngle);
        }

        // Returning true tells the gallery to apply t when drawing this child.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached because getChildStaticTransformation reads it for each child on every draw; until
        // the first size change it is 0.
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Transform the Image Bitmap by the Angle passed
     *
     * @param child ImageView the ImageView whose bitmap we want to rotate
     * @param t transformation
     * @param rotationAngle the Angle by which to rotate the Bitmap
     */
    private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle) {
        // save and restore bracket the camera changes so that the shared Camera starts from the
        // same state for each child.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        // The size comes from the image view's layout params, which the adapter set when it
        // inflated the cover.
        final int imageHeight = child.getLayoutParams().height;
        final int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);

        // A base depth shift of 100 applies to every cover.
        mCamera.translate(0.0f, 0.0f, 100.0f);

        // As the angle of the view gets less, zoom in
        if (rotation < mMaxRotationAngle) {
            // The added depth starts at mMaxZoom and rises with the angle. With the defaults, 0°
            // adds -120 (net -20) and 40° adds -60 (net 40), while a cover at the 60° cap keeps
            // only the base 100.
            float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }

        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        // Translating by half the size before and after moves the pivot to the image's center, so
        // rotation and depth act around its middle rather than its top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
        imageMatrix.postTranslate((imageWidth / 2f), (imageHeight / 2f));
        mCamera.restore();
    }

    public float getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public float getReflectionGap() {
        return reflectionGap;
    }

    public int getSelCurPosition() {
        return getSelectedItemPosition();
    }

    public void setSelCurPosition(int pos) {
        setSelection(pos);
    }

    public void setReflectionGap(float reflectionGap) {
        this.reflectionGap = reflectionGap;
    }

    public boolean isWithReflection() {
        return withReflection;
    }

    public void setWithReflection(boolean withReflection) {
        this.withReflection = withReflection;
    }

    public void setImageReflectionRatio(float imageReflectionRatio) {
        this.imageReflectionRatio = imageReflectionRatio;
    }

    public float getImageReflectionRatio() {
        return imageReflectionRatio;
    }

    private void parseAttributes(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
        try {
            // Defaults apply when an attribute is absent: a 400×400 cover, reflection on, ratio
            // 0.3 and gap 4.
            imageWidth = a.getDimension(R.styleable.CoverFlow_imageWidth, 400);
            imageHeight = a.getDimension(R.styleable.CoverFlow_imageHeight, 400);

            withReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, true);

            imageReflectionRatio =
                    a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, 0.3f);

            reflectionGap = a.getDimension(R.styleable.CoverFlow_reflectionGap, 4);

            // Negative spacing makes neighboring covers overlap by 15 pixels.
            this.setSpacing(-15);

        } finally {
            // The TypedArray has to be recycled even if reading throws, which is why it sits in
            // the finally block.
            a.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false from both touch hooks while locked means the gallery neither scrolls nor
        // claims the gesture.
        if (isLocked)
            return false;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isLocked)
            return false;
        else
            return super.onInterceptTouchEvent(event);
    }

    public void setLock(boolean lock) {
        isLocked = lock;
    }

    public boolean getLock() {
        return isLocked;
    }
}
