/*
 * Rows are built once in code and reused through a ViewHolder whose item field is re-pointed on
 * each bind. As a result, listeners set up when a row is created always act on the group that row
 * currently shows.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.bean.GroupingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups with a check box each. The box shows and sets the group's own checked flag, so
 * getData() returns the groups with the user's choices on them.
 */
public class DeleteGroupListAdapter extends BaseAdapter {

	private final Context context;
	private List<GroupingInfo> data = new ArrayList<GroupingInfo>();

	public DeleteGroupListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<GroupingInfo> list) {
		// Keeps the caller's list itself, not a copy, so checks land on the caller's objects and
		// getData hands back that same list.
		data = list == null ? new ArrayList<GroupingInfo>() : list;
		notifyDataSetChanged();
	}

	public List<GroupingInfo> getData() {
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			holder.name = new TextView(context);
			holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			row.addView(holder.name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			holder.check = new CheckBox(context);
			// A focusable box inside a list row would take touches meant for the row; turning
			// focus off keeps the row's own click working.
			holder.check.setFocusable(false);
			row.addView(holder.check);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row acts as a tap on the box, which toggles it and
					// runs the box's listener below.
					holder.check.performClick();
				}
			});
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads holder.item at click time, so it updates whichever group the recycled
					// row shows now.
					holder.item.setChecked(holder.check.isChecked());
				}
			});
			convertView = row;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.item = data.get(position);
		holder.name.setText(holder.item.getName());
		// setChecked does not fire the click listener, so binding only shows the stored flag and
		// never writes it back.
		holder.check.setChecked(holder.item.isChecked());
		return convertView;
	}

	private static class ViewHolder {
		GroupingInfo item;
		TextView name;
		CheckBox check;
	}
}
