package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.garlalin.doctor.adapter.TagAdapter;

import java.util.Set;

/**
 * FlowLayout that shows the views of a TagAdapter and keeps the adapter's checked set in step
 * with taps. A tap first changes the selection in the adapter and then calls the
 * OnTagClickListener, which can read the new state from getPreCheckedList(). The layout listens
 * to the adapter and rebuilds its tags on every data or selection change.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

	public interface OnTagClickListener {
		boolean onTagClick(View view, int position, FlowLayout parent);
	}

	/** 1 selects one tag at a time; -1 (or any value below 1) selects without limit. */
	private int mSelectedMax = -1;
	private OnTagClickListener mOnTagClickListener;

	public TagFlowLayout(Context context) {
		super(context);
	}

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxSelectCount(int count) {
		mSelectedMax = count;
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mOnTagClickListener = listener;
	}

	public void setAdapter(TagAdapter adapter) {
		mTagAdapter = adapter;
		adapter.setOnDataChangedListener(this);
		onChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onChanged() {
		removeAllViews();
		TagAdapter adapter = mTagAdapter;
		if (adapter == null) {
			return;
		}
		Set<Integer> checked = adapter.getPreCheckedList();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tagView = adapter.getView(this, i, adapter.getItem(i));
			boolean on = checked.contains(i);
			tagView.setSelected(on);
			if (tagView instanceof Checkable) {
				((Checkable) tagView).setChecked(on);
			}
			final int position = i;
			tagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTagTapped(v, position);
				}
			});
			addView(tagView);
		}
	}

	private void onTagTapped(View view, int position) {
		TagAdapter adapter = mTagAdapter;
		if (adapter.getPreCheckedList().contains(position)) {
			adapter.removeSelectedList(position);
		} else if (mSelectedMax == 1) {
			adapter.setSelectedSingleList(position);
		} else if (mSelectedMax < 1 || adapter.getPreCheckedList().size() < mSelectedMax) {
			adapter.setSelectedList(position);
		}
		if (mOnTagClickListener != null) {
			mOnTagClickListener.onTagClick(view, position, this);
		}
	}
}
