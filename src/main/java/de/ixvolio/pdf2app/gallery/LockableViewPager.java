package de.ixvolio.pdf2app.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, so that touches reach the page (for example a
 * zoomed picture being panned).
 */
public class LockableViewPager extends ViewPager {

	private boolean isLocked = false;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
}
