/*
 * Lists the sections of a health record as single TextView rows created in code. setData copies
 * the given list and refreshes the view, and getView writes each item's name into a reused or new
 * TextView.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.bean.HealthTitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections of a patient's health record, one title per row.
 */
public class HealthListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Never null, so getCount is safe before any setData call.
	 */
	private List<HealthTitleInfo> data = new ArrayList<HealthTitleInfo>();

	public HealthListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the rows with a copy of the list; null empties it.
	 */
	public void setData(List<HealthTitleInfo> list) {
		data = list == null ? new ArrayList<HealthTitleInfo>() : new ArrayList<HealthTitleInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HealthTitleInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever returns bare TextViews for recycling.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			// 15dp rounded to whole pixels: at density 3 the 45.5 truncates to 45.
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		tv.setText(data.get(position).getName());
		return tv;
	}
}
