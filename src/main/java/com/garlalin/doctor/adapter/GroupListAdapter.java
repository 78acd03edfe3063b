/*
 * Lists patient groups as rows built in code: a name that stretches across the row and a count at
 * its end. setData copies the given list and refreshes the view, and getData exposes the adapter's
 * own list to callers.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.bean.GroupingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor's patient groups (the "all" pseudo group first when present): name and patient
 * count per row.
 */
public class GroupListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Never null, so getCount works before the first setData.
	 */
	private ArrayList<GroupingInfo> data = new ArrayList<GroupingInfo>();

	public GroupListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<GroupingInfo> list) {
		data = list == null ? new ArrayList<GroupingInfo>() : new ArrayList<GroupingInfo>(list);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy: changes made through it reach the rows only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<GroupingInfo> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GroupingInfo getItem(int position) {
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
			// 15dp rounded to the nearest pixel; for example, density 2.0 gives 30.5, truncated to
			// 30.
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			holder.name = new TextView(context);
			holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Zero width with weight 1 gives the name all the space the count leaves over, which
			// pushes the count to the right edge.
			row.addView(holder.name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			holder.count = new TextView(context);
			holder.count.setTextColor(Color.GRAY);
			holder.count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			row.addView(holder.count);
			convertView = row;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupingInfo item = data.get(position);
		holder.name.setText(item.getName());
		// The count is shown with the suffix 人 appended.
		holder.count.setText(item.getPatients_num() + "人");
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView count;
	}
}
