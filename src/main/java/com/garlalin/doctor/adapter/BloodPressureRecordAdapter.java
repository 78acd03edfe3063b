/*
 * Adapts blood pressure records to ListView rows. Each row shows the reading, time, note,
 * acknowledgement label and an icon chosen by level. addData appends, setItemData replaces and
 * remove drops one row, and each of them calls notifyDataSetChanged so the list redraws. getView
 * reuses recycled rows through the ViewHolder stored in their tag.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.BloodPressureActivity;
import com.garlalin.doctor.bean.BloodPressureInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class BloodPressureRecordAdapter extends BaseAdapter {

	private List<BloodPressureInfoRecord> data;
	private LayoutInflater inflater;
	private BloodPressureActivity context;

	public BloodPressureRecordAdapter(BloodPressureActivity c) {
		context = c;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<BloodPressureInfoRecord>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public BloodPressureInfoRecord getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void remove(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list, so changes made through it appear only after the adapter is
	 * notified.
	 */
	public List<BloodPressureInfoRecord> getData() {
		return data;
	}

	/**
	 * Appends after the existing rows, so positions already shown stay valid.
	 */
	public void addData(List<BloodPressureInfoRecord> infos) {
		if (data == null) {
			data = new ArrayList<BloodPressureInfoRecord>();
		}
		data.addAll(infos);
		notifyDataSetChanged();
	}

	/**
	 * Clears and refills the same list object, so a list obtained earlier from getData is still
	 * the one the adapter uses.
	 */
	public void setItemData(List<BloodPressureInfoRecord> datas) {
		if (data == null) {
			data = new ArrayList<BloodPressureInfoRecord>();
		} else {
			data.clear();
		}
		data.addAll(datas);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BloodPressureInfoRecord item = data.get(position);
		ViewHolder holder = new ViewHolder();
		// Child views are looked up only when a row is inflated. Recycled rows carry their holder
		// in the tag, so the lookups are skipped.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.blood_pressure_record_item_layout, null);

			holder.blood_pressure_value = (TextView) convertView
					.findViewById(R.id.blood_pressure_value);
			holder.blood_pressure_time = (TextView) convertView
					.findViewById(R.id.blood_pressure_time);
			holder.remark = (TextView) convertView.findViewById(R.id.remark);
			holder.blood_pressure_img = (ImageView) convertView
					.findViewById(R.id.blood_pressure_img);
			holder.acktype_string = (TextView) convertView
					.findViewById(R.id.acktype_string);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Shows systolic over diastolic with the unit. For example, sbp 120 and dbp 80 give
		// 120/80mmHg.
		holder.blood_pressure_value.setText(item.getSbp() + "/"+ item.getDbp()+ "mmHg");
		holder.blood_pressure_time.setText(item.getTime());
		// A null comment shows a fixed placeholder note, so a recycled row never keeps the
		// previous record's remark.
		holder.remark.setText(item.getComment() == null ? "尚无备注" : item
				.getComment());
		holder.acktype_string.setText(item.getAcktype_i18n());

		// Level picks the icon: 0 is low, 1 to 3 are the first to third high icons, 4 is normal, 5
		// is critical, and any other value falls back to normal.
		if (item.getLevel() == 0) {
			holder.blood_pressure_img.setImageResource(R.drawable.low);
		} else if (item.getLevel() == 1) {
			holder.blood_pressure_img.setImageResource(R.drawable.first_high);
		} else if (item.getLevel() == 2) {
			holder.blood_pressure_img.setImageResource(R.drawable.second_high);
		} else if (item.getLevel() == 3) {
			holder.blood_pressure_img.setImageResource(R.drawable.third_high);
		} else if (item.getLevel() == 4) {
			holder.blood_pressure_img.setImageResource(R.drawable.normal);
		} else if (item.getLevel() == 5) {
			holder.blood_pressure_img.setImageResource(R.drawable.critical);
		} else {
			holder.blood_pressure_img.setImageResource(R.drawable.normal);
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView blood_pressure_value;
		public TextView blood_pressure_time;
		public TextView remark;
		public TextView acktype_string;
		public ImageView blood_pressure_img;
	}

}
