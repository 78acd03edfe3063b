package com.garlalin.doctor.view.scrollerproxy;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal strip with one child per adapter item. When the first fully visible item changes
 * it calls CurrentImageChangeListener; a tap on an item calls OnItemClickListener. Before either
 * call the previously highlighted item (setPrePos, or the last tapped one) loses its highlight,
 * so the listener only has to highlight the view it gets.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	public interface OnItemClickListener {
		void onClick(View view, int pos);
	}

	private LinearLayout mContainer;
	private CurrentImageChangeListener mChangeListener;
	private OnItemClickListener mClickListener;
	private int mPrePos = -1;
	private int mFirstVisible = -1;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
		mChangeListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}

	public void setPrePos(int pos) {
		mPrePos = pos;
	}

	/**
	 * Builds one child per adapter item and reports item 0 as the current one.
	 */
	public void initDatas(Adapter adapter) {
		if (mContainer == null) {
			mContainer = new LinearLayout(getContext());
			mContainer.setOrientation(LinearLayout.HORIZONTAL);
			removeAllViews();
			addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		mContainer.removeAllViews();
		mPrePos = -1;
		mFirstVisible = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, mContainer);
			final int pos = i;
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearHighlight();
					mPrePos = pos;
					if (mClickListener != null) {
						mClickListener.onClick(v, pos);
					}
				}
			});
			mContainer.addView(child);
		}
		if (adapter.getCount() > 0) {
			notifyCurrent(0);
		}
	}

	private void clearHighlight() {
		if (mContainer != null && mPrePos >= 0 && mPrePos < mContainer.getChildCount()) {
			mContainer.getChildAt(mPrePos).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void notifyCurrent(int position) {
		mFirstVisible = position;
		clearHighlight();
		mPrePos = position;
		if (mChangeListener != null) {
			mChangeListener.onCurrentImgChanged(position, mContainer.getChildAt(position));
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mContainer == null) {
			return;
		}
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			if (mContainer.getChildAt(i).getLeft() >= l) {
				if (i != mFirstVisible) {
					notifyCurrent(i);
				}
				return;
			}
		}
	}
}
