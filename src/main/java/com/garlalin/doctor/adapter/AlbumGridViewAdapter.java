/*
 * Builds every cell in code as a square frame. Each frame holds an image, a transparent full-size
 * toggle on top that takes the taps, and a small corner mark. Cells are recycled through a
 * ViewHolder tag, so each bind resets the picture, the toggle state and the mark from the item and
 * the selected list. Photos are drawn by BitmapCache from the thumbnail path or the full path with
 * the item's orientation, and the image view's tag holds the path it was bound to.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.tool.BitmapCache;

import java.util.List;

/**
 * Photo grid of an album. Each square cell shows the photo's thumbnail under a see-through
 * ToggleButton; a "chosen" mark shows on the photos in the selected list. Item 0 is the camera
 * entry, shown from its drawable. A tap on a cell goes to the OnItemClickListener with the
 * toggle's new state; the listener keeps the selection and the mark.
 */
public class AlbumGridViewAdapter extends BaseAdapter {

	public interface OnItemClickListener {
		/**
		 * isChecked is the toggle's state after the tap, since ToggleButton flips itself before
		 * its click listener runs; chooseBt is that cell's mark, so the listener can show or hide
		 * it.
		 */
		void onItemClick(ToggleButton toggleButton, int position, boolean isChecked, Button chooseBt);
	}

	private final Context context;
	/**
	 * The caller's lists are held by reference, so changes the listener makes to the selection
	 * show on the next bind.
	 */
	private final List<ImageItem> dataList;
	private final List<ImageItem> selectedDataList;
	private final BitmapCache cache;
	private OnItemClickListener mOnItemClickListener;

	public AlbumGridViewAdapter(Context context, List<ImageItem> dataList, List<ImageItem> selectedDataList) {
		this.context = context;
		this.dataList = dataList;
		this.selectedDataList = selectedDataList;
		this.cache = new BitmapCache(context);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid; getItem and getView expect a non-null list.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int dp(int dp) {
		// Converts dp to pixels rounded to the nearest pixel: 24 dp at density 2.0 gives 48.5,
		// truncated to 48.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			SquareLayout cell = new SquareLayout(context);
			holder.imageView = new ImageView(context);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageView.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
			cell.addView(holder.imageView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			holder.toggleButton = new ToggleButton(context);
			// A transparent background and empty texts make the toggle invisible while it still
			// covers the cell and takes the taps.
			holder.toggleButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			holder.toggleButton.setText("");
			holder.toggleButton.setTextOn("");
			holder.toggleButton.setTextOff("");
			cell.addView(holder.toggleButton, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			holder.chooseBt = new Button(context);
			holder.chooseBt.setText("✓");
			holder.chooseBt.setTextColor(Color.WHITE);
			holder.chooseBt.setPadding(0, 0, 0, 0);
			holder.chooseBt.setBackgroundDrawable(new ColorDrawable(Color.rgb(0x5B, 0x68, 0xC2)));
			// The mark is for display only; being neither clickable nor focusable, it passes taps
			// on to the toggle beneath it.
			holder.chooseBt.setClickable(false);
			holder.chooseBt.setFocusable(false);
			FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(dp(24), dp(24),
					Gravity.TOP | Gravity.RIGHT);
			markParams.setMargins(0, dp(4), dp(4), 0);
			cell.addView(holder.chooseBt, markParams);
			convertView = cell;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageItem item = dataList.get(position);
		// The camera entry needs both a drawable id and position 0; a drawable item at any other
		// position is loaded as a photo.
		if (item.getResId() != 0 && position == 0) {
			holder.imageView.setTag(null);
			holder.imageView.setImageResource(item.getResId());
		} else {
			// Clearing first keeps a recycled cell from showing its previous photo until the new
			// one is drawn.
			holder.imageView.setImageDrawable(null);
			holder.imageView.setTag(item.getThumbnailPath() != null ? item.getThumbnailPath() : item.getImagePath());
			cache.displayBmp(holder.imageView, item.getThumbnailPath(), item.getImagePath(), item.getOrientation());
		}
		// Recomputed on every bind because a recycled cell still carries the previous item's check
		// state and mark.
		boolean selected = selectedDataList != null && selectedDataList.contains(item);
		holder.toggleButton.setChecked(selected);
		holder.chooseBt.setVisibility(selected ? View.VISIBLE : View.GONE);
		// A new listener on each bind captures this position and replaces the one the recycled
		// cell had.
		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(holder.toggleButton, position,
							holder.toggleButton.isChecked(), holder.chooseBt);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
		ToggleButton toggleButton;
		Button chooseBt;
	}

	/** Cell as tall as it is wide. */
	private static class SquareLayout extends FrameLayout {
		SquareLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Passing the width spec as the height makes the frame and its children measure
			// square; a 270-pixel column gives a 270-pixel-tall cell.
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}
}
