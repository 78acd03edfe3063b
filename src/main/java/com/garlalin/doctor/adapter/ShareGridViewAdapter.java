/*
 * Shows share platforms in a grid. Each cell is a vertical layout built in code, with an icon
 * above a centred name, cached in a ViewHolder. addData appends to the list held here, so repeated
 * calls grow it and nothing removes entries.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.bean.SharePlatformInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Share targets: the platform's icon above its name, in the order they were added.
 */
public class ShareGridViewAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Final, and entries are only appended, so items keep their positions across addData calls.
	 */
	private final List<SharePlatformInfo> data = new ArrayList<SharePlatformInfo>();

	public ShareGridViewAdapter(Context context) {
		this.context = context;
	}

	public void addData(List<SharePlatformInfo> list) {
		// A null list adds nothing, but the view is still told to refresh.
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public SharePlatformInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// 10dp rounded to whole pixels, and reused below: the icon is five times this value.
			// Density 1.5 gives 15px of padding (15.5 truncated) and a 75px square icon.
			int pad = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
			LinearLayout cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(pad, pad, pad, pad);
			holder.icon = new ImageView(context);
			cell.addView(holder.icon, new LinearLayout.LayoutParams(pad * 5, pad * 5));
			holder.name = new TextView(context);
			holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			holder.name.setGravity(Gravity.CENTER);
			cell.addView(holder.name);
			convertView = cell;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SharePlatformInfo item = data.get(position);
		holder.icon.setImageResource(item.getIcon());
		holder.name.setText(item.getPlatform_name());
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
