/*
 * Feeds an expandable list from catalog entries that addData appends. Each group's children are
 * its drug items, read through items(), and group rows take their heading from the first item's
 * medicine type. Group and child rows are plain TextViews styled by row() with a different indent,
 * size and colour.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garlalin.doctor.bean.CatelogInfo;
import com.garlalin.doctor.bean.DrugInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Drug catalog tree: one group per catalog entry, headed by the medicine type its items share,
 * with one child row per item name.
 */
public class CatelogAdapter extends BaseExpandableListAdapter {

	private final Context context;
	/**
	 * Stays null until the first addData, so getGroupCount guards it and returns 0.
	 */
	private List<CatelogInfo> catelogInfos;

	public CatelogAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Appends the entries; the list exists from the first call on.
	 */
	public void addData(List<CatelogInfo> list) {
		if (catelogInfos == null) {
			catelogInfos = new ArrayList<CatelogInfo>();
		}
		if (list != null) {
			catelogInfos.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * The entries shown, or null before the first addData.
	 */
	public List<CatelogInfo> getCatelogInfos() {
		return catelogInfos;
	}

	/**
	 * A null item list becomes a fresh empty list, so counts and the group heading still work for
	 * an entry without drugs.
	 */
	private List<DrugInfo> items(int groupPosition) {
		List<DrugInfo> items = catelogInfos.get(groupPosition).getItems();
		return items == null ? new ArrayList<DrugInfo>() : items;
	}

	@Override
	public int getGroupCount() {
		return catelogInfos == null ? 0 : catelogInfos.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items(groupPosition).size();
	}

	@Override
	public CatelogInfo getGroup(int groupPosition) {
		return catelogInfos.get(groupPosition);
	}

	@Override
	public DrugInfo getChild(int groupPosition, int childPosition) {
		return items(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are positions within their group, and hasStableIds reports them as not stable.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView row(View convertView, int leftDp, int sp, int color) {
		TextView tv = (TextView) convertView;
		// Styling is applied only to a new view; a reused one keeps the indent and colours it was
		// created with.
		if (tv == null) {
			// Pixel values here are truncated, not rounded: at density 1.5, 15 dp becomes 22 px
			// and 12 dp becomes 18.
			float density = context.getResources().getDisplayMetrics().density;
			tv = new TextView(context);
			tv.setPadding((int) (leftDp * density), (int) (12 * density), (int) (15 * density), (int) (12 * density));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			tv.setTextColor(color);
		}
		return tv;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView tv = row(convertView, 40, 16, Color.rgb(0x33, 0x33, 0x33));
		List<DrugInfo> items = items(groupPosition);
		// An empty group gets a blank heading rather than failing on get(0).
		tv.setText(items.isEmpty() ? "" : items.get(0).getMedicine_type());
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TextView tv = row(convertView, 55, 15, Color.rgb(0x66, 0x66, 0x66));
		tv.setText(getChild(groupPosition, childPosition).getName());
		return tv;
	}
}
