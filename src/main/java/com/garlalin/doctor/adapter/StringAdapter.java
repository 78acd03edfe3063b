/*
 * Shows strings as rows inflated from a layout resource given at construction. addData appends to
 * the held list, and getView finds the TextView to fill on each bind.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One text per row, in the given row layout: the layout's root TextView, or its R.id.drug_name.
 */
public class StringAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Layout resource id inflated for each new row.
	 */
	private final int resource;
	private final List<String> data = new ArrayList<String>();

	public StringAdapter(Context context, int resource) {
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	/**
	 * Appends the texts to the rows already shown.
	 */
	public void addData(List<String> list) {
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
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching, so the layout's root params apply.
			convertView = inflater.inflate(resource, parent, false);
		}
		// The layout must either be a TextView itself or contain a TextView with id drug_name. The
		// lookup runs on every bind, since no holder is cached.
		TextView tv = convertView instanceof TextView ? (TextView) convertView
				: (TextView) convertView.findViewById(R.id.drug_name);
		tv.setText(data.get(position));
		return convertView;
	}
}
