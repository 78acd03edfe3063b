/*
 * Fills a list or grid with round avatar images, one per liked-by entry. setData takes a copy of
 * the list, and each cell loads its thumbnail URL through the shared ImageLoader.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ToggleInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Avatars of the doctors who liked a post, one round cell each.
 */
public class AvatarAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	/**
	 * Never null: it starts empty, and setData turns null into an empty list.
	 */
	private List<ToggleInfo> data = new ArrayList<ToggleInfo>();

	public AvatarAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	/**
	 * Shows a copy of the list, so the caller may go on changing its own list.
	 */
	public void setData(List<ToggleInfo> list) {
		data = list == null ? new ArrayList<ToggleInfo>() : new ArrayList<ToggleInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ToggleInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CircularImage avatar = (CircularImage) convertView;
		if (avatar == null) {
			avatar = new CircularImage(context);
			// This is 36 dp rounded to pixels: at density 3, 108 + 0.5 gives 108.
			int size = (int) (36 * context.getResources().getDisplayMetrics().density + 0.5f);
			// AbsListView.LayoutParams suits the list or grid the cell is placed in. The size is
			// set only when the cell is new, and reused cells keep it.
			avatar.setLayoutParams(new AbsListView.LayoutParams(size, size));
		}
		imageLoader.displayImage(avatar, data.get(position).getThumburl(), null, R.drawable.default_user_photo);
		return avatar;
	}
}
