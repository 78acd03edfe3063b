package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Holds the schedule's two lists as direct children. At first the left list fills the width and
 * the right list is hidden. startSildingInAnimation narrows the left list to a third and slides
 * the right list in over the remaining two thirds; scrollRight slides it out again and
 * extendLeftView gives the left list back the full width.
 */
public class AnimationSildingLayout extends FrameLayout {

	public interface OnSildingFinishListener {
		void onSildingFinish();
	}

	private static final int DURATION = 300;

	private ListView leftView;
	private ListView rightView;
	private OnSildingFinishListener onSildingFinishListener;
	/** Whether the right list is shown or sliding in (false once it starts sliding out). */
	private boolean rightShown;

	public AnimationSildingLayout(Context context) {
		super(context);
	}

	public AnimationSildingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationSildingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initLayout(ListView left, ListView right) {
		leftView = left;
		rightView = right;
		rightView.setVisibility(View.GONE);
		rightShown = false;
		setWidth(leftView, ViewGroup.LayoutParams.MATCH_PARENT, 0);
	}

	public void setOnSildingFinishListener(OnSildingFinishListener listener) {
		onSildingFinishListener = listener;
	}

	private int totalWidth() {
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	private void setWidth(View view, int width, int leftMargin) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.width = width;
		if (lp instanceof MarginLayoutParams) {
			((MarginLayoutParams) lp).leftMargin = leftMargin;
		}
		if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
		}
		view.setLayoutParams(lp);
	}

	/**
	 * Slides the right list in beside the left one, keeping the chosen left row in view.
	 */
	public void startSildingInAnimation(int leftPosition) {
		if (leftView == null || rightView == null) {
			return;
		}
		int total = totalWidth();
		int leftWidth = total / 3;
		setWidth(leftView, leftWidth, 0);
		setWidth(rightView, total - leftWidth, leftWidth);
		if (leftPosition >= 0 && leftPosition < leftView.getCount()) {
			leftView.smoothScrollToPosition(leftPosition);
		}
		if (!rightShown) {
			rightShown = true;
			rightView.setVisibility(View.VISIBLE);
			TranslateAnimation in = new TranslateAnimation(total - leftWidth, 0, 0, 0);
			in.setDuration(DURATION);
			in.setAnimationListener(new FinishListener(false));
			rightView.startAnimation(in);
		}
	}

	/**
	 * Slides the right list out to the right edge and hides it.
	 */
	public void scrollRight() {
		if (rightView == null || !rightShown) {
			return;
		}
		rightShown = false;
		int width = rightView.getWidth() > 0 ? rightView.getWidth() : totalWidth();
		TranslateAnimation out = new TranslateAnimation(0, width, 0, 0);
		out.setDuration(DURATION);
		out.setAnimationListener(new FinishListener(true));
		rightView.startAnimation(out);
	}

	/**
	 * Gives the left list the full width again.
	 */
	public void extendLeftView() {
		if (leftView != null) {
			setWidth(leftView, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
	}

	private class FinishListener implements Animation.AnimationListener {
		private final boolean hideRight;

		FinishListener(boolean hideRight) {
			this.hideRight = hideRight;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (hideRight && !rightShown) {
				rightView.setVisibility(View.GONE);
			}
			if (onSildingFinishListener != null) {
				onSildingFinishListener.onSildingFinish();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
