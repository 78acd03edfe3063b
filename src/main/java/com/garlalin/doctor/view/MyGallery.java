/*
 * MyGallery keeps its lock in one static flag that every instance reads on each touch event. While
 * the lock is off, touches go to Gallery as usual, and a fling is turned into a single key step.
 * While it is on, onTouchEvent handles each touch itself, and onScroll and onFling also return
 * early.
 */
package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Gallery that moves one item per fling and can be locked with setScrollEnabled(false). While locked
 * it ignores touches, and a drag calls MyTouchEvent.scroll() once per gesture so the screen can
 * tell the user why.
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

	public interface MyTouchEvent {
		void scroll();
	}

	/**
	 * Static, so one call to setScrollEnabled locks or unlocks every MyGallery at once, and the
	 * setting stays until the next call.
	 */
	private static boolean canScroll = true;

	private MyTouchEvent myTouchEvent;
	private float downX;
	private boolean notified;

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static void setScrollEnabled(boolean enabled) {
		canScroll = enabled;
	}

	public void setMyGalleryListener(MyTouchEvent event) {
		myTouchEvent = event;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canScroll) {
			return super.onTouchEvent(event);
		}
		// Gallery's own handling is skipped here, and returning true keeps the MOVE events of this
		// gesture coming to this method.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			notified = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a horizontal drag past the touch slop counts; with a slop of 24 px, a drift of
			// 10 px does not notify. The flag is reset on each DOWN.
			if (!notified && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				notified = true;
				if (myTouchEvent != null) {
					myTouchEvent.scroll();
				}
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!canScroll) {
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!canScroll) {
			return true;
		}
		// Each fling becomes one d-pad step instead of a velocity scroll. A positive velocityX
		// (finger moving right) selects the previous item, a negative one the next.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
