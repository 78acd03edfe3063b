package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlalin.doctor.adapter.NineGridImageViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Group-avatar grid of up to nine images: one image fills the view, two to four go in two
 * columns, five to nine in three. Rows are centred vertically and a short first row is centred
 * horizontally.
 */
public class NineGridImageView<T> extends ViewGroup {

	private static final int MAX = 9;

	private NineGridImageViewAdapter<T> mAdapter;
	private final List<T> mImagesData = new ArrayList<T>();
	private final List<ImageView> mImageViews = new ArrayList<ImageView>();
	private int mGap;

	public NineGridImageView(Context context) {
		super(context);
		init();
	}

	public NineGridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NineGridImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mGap = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setAdapter(NineGridImageViewAdapter<T> adapter) {
		if (adapter != mAdapter) {
			mAdapter = adapter;
			mImageViews.clear();
			removeAllViews();
		}
	}

	public void setImagesData(List<T> lists) {
		mImagesData.clear();
		if (lists != null) {
			for (int i = 0; i < lists.size() && i < MAX; i++) {
				mImagesData.add(lists.get(i));
			}
		}
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mImagesData.size(); i++) {
			ImageView imageView;
			if (i < mImageViews.size()) {
				imageView = mImageViews.get(i);
			} else {
				imageView = mAdapter.generateImageView(getContext());
				mImageViews.add(imageView);
			}
			addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mAdapter.onDisplayImage(getContext(), imageView, mImagesData.get(i));
		}
		requestLayout();
	}

	private int columns(int count) {
		if (count <= 1) {
			return 1;
		}
		return count <= 4 ? 2 : 3;
	}

	private int cellSize(int width, int height, int count) {
		int cols = columns(count);
		int size = Math.min(width, height);
		return (size - mGap * (cols - 1)) / cols;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int cell = Math.max(0, cellSize(width, height, getChildCount()));
		int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int height = b - t - getPaddingTop() - getPaddingBottom();
		int cols = columns(count);
		int rows = (count + cols - 1) / cols;
		int cell = Math.max(0, cellSize(width, height, count));
		int top = getPaddingTop() + (height - (rows * cell + (rows - 1) * mGap)) / 2;
		// The first row takes the remainder, so 5 images give a row of 2 above a row of 3.
		int firstRow = count - (rows - 1) * cols;
		int index = 0;
		for (int row = 0; row < rows; row++) {
			int inRow = row == 0 ? firstRow : cols;
			int left = getPaddingLeft() + (width - (inRow * cell + (inRow - 1) * mGap)) / 2;
			for (int c = 0; c < inRow && index < count; c++, index++) {
				View child = getChildAt(index);
				int x = left + c * (cell + mGap);
				int y = top + row * (cell + mGap);
				child.layout(x, y, x + cell, y + cell);
			}
		}
	}
}
