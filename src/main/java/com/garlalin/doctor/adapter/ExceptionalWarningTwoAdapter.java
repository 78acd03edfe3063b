/*
 * Shows a list of warning dates as plain text rows. setData copies the given list and refreshes
 * the view, and getView writes each item's date into a single TextView that is built in code and
 * reused when the list recycles it.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.bean.ExceptionalWarningDateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dates that have abnormal-reading warnings, one per row.
 */
public class ExceptionalWarningTwoAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Never null, so getCount is safe before the first setData call.
	 */
	private List<ExceptionalWarningDateInfo> data = new ArrayList<ExceptionalWarningDateInfo>();

	public ExceptionalWarningTwoAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the rows with a copy of the list; null empties it.
	 */
	public void setData(List<ExceptionalWarningDateInfo> list) {
		data = list == null ? new ArrayList<ExceptionalWarningDateInfo>() : new ArrayList<ExceptionalWarningDateInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ExceptionalWarningDateInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because every view this adapter hands out is a bare TextView.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			// 15dp rounded to the nearest pixel: at density 1.33, 19.95 + 0.5 = 20.45 truncates to
			// 20, where a plain cast would give 19.
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		tv.setText(data.get(position).getDate());
		return tv;
	}
}
