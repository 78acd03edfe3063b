/*
 * Shows appointment time slots, one row per slot, with the date, session, clinic type, price and
 * booked-over-capacity count. addData appends to the backing list and setData replaces it, and
 * each then notifies the list view. getView reuses row views through a ViewHolder tag and turns
 * the slot and type codes into display labels through two private helpers.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;

import java.util.ArrayList;
import java.util.List;

public class AppointmentTimeSlotAdapter extends BaseAdapter {
	private List<AppointmentTimeSlotInfo> data;
	private Activity context;
	private LayoutInflater inflater;

	public AppointmentTimeSlotAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		data = new ArrayList<AppointmentTimeSlotInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public AppointmentTimeSlotInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends after the current rows; new_data must not be null, since addAll is called on it
	 * directly.
	 */
	public void addData(List<AppointmentTimeSlotInfo> new_data) {
		if (data == null) {
			data = new ArrayList<AppointmentTimeSlotInfo>();
		}
		data.addAll(new_data);
		notifyDataSetChanged();
	}

	/**
	 * Clears before adding so the list shows only new_data; it also needs a non-null list.
	 */
	public void setData(List<AppointmentTimeSlotInfo> new_data) {
		if (data == null) {
			data = new ArrayList<AppointmentTimeSlotInfo>();
		} else {
			data.clear();
		}
		data.addAll(new_data);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppointmentTimeSlotInfo item = data.get(position);
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.appointment_time_slot_item_layout, null);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.slot = (TextView) convertView.findViewById(R.id.slot);
			holder.slot_type = (TextView) convertView.findViewById(R.id.slot_type);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.booked = (TextView) convertView.findViewById(R.id.booked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.date.setText(item.getDate());
		holder.slot.setText(get_appointment_time_slot(item.getSlot()));
		// The type label is followed by a full-width colon, so "vip" shows its clinic label and
		// then "：".
		holder.slot_type.setText(get_appointment_type(item.getSlot_type())
				+ "：");
		// The price gets the 元 unit, e.g. price 50 shows "50元".
		holder.price.setText(item.getPrice() + "元");
		// The booked count is shown over the capacity, e.g. 3 booked of 10 shows "3/10".
		holder.booked.setText(item.getBooked() + "/" + item.getCapacity());

		return convertView;
	}

	public class ViewHolder {
		public TextView date;
		public TextView slot;
		public TextView slot_type;
		public TextView price;
		public TextView booked;
	}

	/**
	 * Maps "morning" and "afternoon" to their display labels; null or any other code gives an
	 * empty string.
	 */
	private String get_appointment_time_slot(String value) {
		String result = "";
		if (value == null) {
			return result;
		}
		if ("morning".equals(value)) {
			result = "上午";
		} else if ("afternoon".equals(value)) {
			result = "下午";
		}
		return result;
	}

	/**
	 * Maps "general", "vip" and "vvip" to clinic type labels; null or an unknown code gives an
	 * empty string, leaving only the colon on screen.
	 */
	private String get_appointment_type(String value) {
		String result = "";
		if (value == null) {
			return result;
		}
		if ("general".equals(value)) {
			result = "普通门诊";
		} else if ("vip".equals(value)) {
			result = "特需门诊";
		} else if ("vvip".equals(value)) {
			result = "专家门诊";
		}
		return result;
	}

}
