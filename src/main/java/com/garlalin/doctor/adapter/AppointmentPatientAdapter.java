/*
 * Binds a list of patient bookings to rows built in code, each a horizontal layout holding a round
 * avatar and a name. setData swaps in a copy of the caller's list and notifies the list, which
 * then calls getCount and getView. Rows are created once and reused through a ViewHolder stored as
 * the view's tag.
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

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientAppointment;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookings of one time slot: the patient's avatar and name per row.
 */
public class AppointmentPatientAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	/**
	 * Never null: it starts empty, and setData replaces null with an empty list.
	 */
	private List<PatientAppointment> data = new ArrayList<PatientAppointment>();

	public AppointmentPatientAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	public void setData(List<PatientAppointment> list) {
		// Because of the copy, later changes to the caller's list don't show until setData runs
		// again.
		data = list == null ? new ArrayList<PatientAppointment>() : new ArrayList<PatientAppointment>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PatientAppointment getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Turns dp into pixels, rounding to nearest: at density 1.5, dp(15) is 22.5 + 0.5 = 23 px, and
	 * dp(40) is 60.5, cut to 60.
	 */
	private int dp(int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(15), dp(10), dp(15), dp(10));
			holder.avatar = new CircularImage(context);
			row.addView(holder.avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
			holder.name = new TextView(context);
			holder.name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.name.setPadding(dp(12), 0, 0, 0);
			row.addView(holder.name);
			convertView = row;
			convertView.setTag(holder);
		} else {
			// A reused row already has its views, so only its content below is replaced.
			holder = (ViewHolder) convertView.getTag();
		}
		PatientAppointment item = data.get(position);
		holder.name.setText(item.getName());
		imageLoader.displayImage(holder.avatar, item.getAvatar_url(), null, R.drawable.default_user_photo);
		return convertView;
	}

	private static class ViewHolder {
		CircularImage avatar;
		TextView name;
	}
}
