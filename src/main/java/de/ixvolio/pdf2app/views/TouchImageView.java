package de.ixvolio.pdf2app.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view fitted to its size that the user can pinch to zoom (up to MAX_SCALE times) and pan
 * while zoomed. The listener hears every change of the scale, where 1 means not zoomed.
 */
public class TouchImageView extends ImageView {

	public interface TouchImageViewCallbackListener {
		void onScaleChanged(float scale);
	}

	private static final float MAX_SCALE = 3f;

	private final Matrix matrix = new Matrix();
	/** Zoom on top of the fitted size. */
	private float scale = 1f;
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private TouchImageViewCallbackListener listener;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				if (listener != null) {
					listener.onScaleChanged(scale);
				}
				return true;
			}
		});
	}

	public void setTouchImageViewCallbackListener(TouchImageViewCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Shows the whole image centered in the view, not zoomed.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF view = new RectF(0, 0, getWidth(), getHeight());
		matrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
		scale = 1f;
		setImageMatrix(matrix);
	}

	/**
	 * Centers the image along a side where it is smaller than the view, and otherwise keeps its
	 * edges from moving inside the view.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Panning goes on with the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				if (scale > 1f) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					keepInView();
				}
				last.set(event.getX(), event.getY());
			}
			break;
		}
		return true;
	}
}
