/*
 * Holds one list of bulletins that setData refills, addData extends and deleteItem shrinks, with a
 * redraw after each change. getView shows each bulletin's content in a plain TextView.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.bean.BulletinBoardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Clinic bulletins, one per row with its text. Pages are appended with addData.
 */
public class BulletinBoardAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The list is final and changed only in place; callers' lists are copied into it, not kept.
	 */
	private final List<BulletinBoardInfo> data = new ArrayList<BulletinBoardInfo>();

	public BulletinBoardAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the rows; null empties them.
	 */
	public void setData(List<BulletinBoardInfo> list) {
		data.clear();
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends a page after the current rows; null adds nothing but still redraws.
	 */
	public void addData(List<BulletinBoardInfo> list) {
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void deleteItem(int position) {
		// An out-of-range position is ignored with no redraw. Otherwise later rows move up by one:
		// deleting row 1 of 3 leaves the old row 2 at position 1.
		if (position >= 0 && position < data.size()) {
			data.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public BulletinBoardInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			int pad = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		tv.setText(data.get(position).getContent());
		return tv;
	}
}
