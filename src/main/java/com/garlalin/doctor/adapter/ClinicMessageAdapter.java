/*
 * Adapter that shows strings as bare TextViews, one per row, from a list it keeps inside.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Clinic messages, one text per row. The clinic message screen declares it but attaches none.
 */
public class ClinicMessageAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> data = new ArrayList<String>();

	public ClinicMessageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public String getItem(int position) {
		// Throws for a position outside the list, as List.get does.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position serves as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the given view only when it is a TextView; otherwise it builds a new, unstyled
		// one.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setText(data.get(position));
		return tv;
	}
}
