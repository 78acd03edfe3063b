/*
 * The caller builds a MenuTitleAdapter, fills it through addData, and passes it with a click
 * listener into the constructor, which wraps both in a ListView as the popup's content.
 */
package com.garlalin.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu under the title bar's right button: a list of labels from a MenuTitleAdapter,
 * with the given item listener. It is a third of the screen wide, and its background lets a touch
 * outside dismiss it.
 */
public class MyPopupMenu extends PopupWindow {

	public MyPopupMenu(Context context, AdapterView.OnItemClickListener listener,
			MenuTitleAdapter adapter, int screenWidth) {
		super(context);
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDivider(new ColorDrawable(Color.rgb(0xDD, 0xDD, 0xDD)));
		listView.setDividerHeight(1);
		setContentView(listView);
		// Integer division: a screenWidth of 1080 gives 360 px, and 1081 also gives 360.
		setWidth(screenWidth / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * One text row per menu label.
	 */
	public static class MenuTitleAdapter extends BaseAdapter {

		private final Context context;
		private final List<String> data = new ArrayList<String>();

		public MenuTitleAdapter(Context context) {
			this.context = context;
		}

		public void addData(String title) {
			// Labels keep the order of the calls, and duplicates are kept. The position the click
			// listener receives is this order.
			data.add(title);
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
			// The row id is the position, so the listener's id and position arguments match.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only TextViews are ever returned, so a recycled row casts safely. Its style is set
			// once, and only its text changes on reuse.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(context);
				// 12 dp converted to pixels and rounded: a density of 3 gives 36.5, which becomes
				// 36.
				int pad = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
				tv.setPadding(pad, pad, pad, pad);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			tv.setText(data.get(position));
			return tv;
		}
	}
}
