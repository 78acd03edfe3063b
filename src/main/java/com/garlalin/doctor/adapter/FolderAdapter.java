/*
 * Fills a grid of photo folders from the static Bimp.contentList, which this adapter only reads.
 * Each cell is built in code once, with its child views kept in a ViewHolder on the tag, and is
 * rebound when reused. The first image of a folder goes to a BitmapCache owned by this adapter for
 * the cover. A click opens AlbumActivity with the host screen's extras plus the folder index.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AlbumActivity;
import com.garlalin.doctor.bean.ImageBucket;
import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.tool.BitmapCache;

/**
 * The photo folders in Bimp.contentList: the first photo as cover, the folder name and its photo
 * count. A tap returns to the album screen with "position" set to the folder's index (the other
 * extras of this screen's intent go along).
 */
public class FolderAdapter extends BaseAdapter {

	private final Context context;
	private final BitmapCache cache;

	public FolderAdapter(Context context) {
		this.context = context;
		this.cache = new BitmapCache(context);
	}

	@Override
	public int getCount() {
		// A null list counts as no folders. getItem and getView index the list without this check,
		// so they rely on the list being present whenever the count is above zero.
		return Bimp.contentList == null ? 0 : Bimp.contentList.size();
	}

	@Override
	public ImageBucket getItem(int position) {
		return Bimp.contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			// Padding and cover size truncate rather than round: 5dp at density 1.5 is 7.5, giving
			// 7px.
			cell.setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			holder.cover = new ImageView(context);
			holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(holder.cover, new LinearLayout.LayoutParams((int) (90 * density), (int) (90 * density)));
			holder.name = new TextView(context);
			holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.name.setSingleLine(true);
			cell.addView(holder.name);
			holder.count = new TextView(context);
			holder.count.setTextColor(Color.GRAY);
			holder.count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			cell.addView(holder.count);
			convertView = cell;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageBucket bucket = Bimp.contentList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(String.valueOf(bucket.count));
		// Reset on every bind, so a recycled cell never keeps the previous folder's cover; for a
		// folder without images the placeholder is what stays.
		holder.cover.setImageResource(R.drawable.no_img_square);
		if (bucket.imageList != null && bucket.imageList.size() > 0) {
			ImageItem first = bucket.imageList.get(0);
			// The tag records the preferred source path: the thumbnail when one exists, the full
			// image otherwise. The else branch clears it so a recycled cell drops the old folder's
			// tag.
			holder.cover.setTag(first.getThumbnailPath() != null ? first.getThumbnailPath() : first.getImagePath());
			cache.displayBmp(holder.cover, first.getThumbnailPath(), first.getImagePath(), first.getOrientation());
		} else {
			holder.cover.setTag(null);
		}
		// Set on every bind rather than once, so the captured position matches the folder now in
		// this cell.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AlbumActivity.class);
				if (context instanceof Activity) {
					// Copied first, so the position extra put afterwards overrides any extra of
					// the same name.
					intent.putExtras(((Activity) context).getIntent());
				}
				intent.putExtra("position", position);
				// With both flags, an AlbumActivity already in the task is brought back and the
				// screens above it are closed. It then receives the intent through onNewIntent
				// instead of being recreated.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
