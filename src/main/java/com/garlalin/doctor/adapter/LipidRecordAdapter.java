/*
 * Shows lipid records as rows, each with a value inside a colored circle chosen by the record's
 * level, a formatted time, and a source label with an icon. The activity supplies the resources
 * used for drawables. Rows are replaced with setItemData, appended with addData and removed by
 * position with remove.
 */
package com.garlalin.doctor.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.LipidRecordActivity;
import com.garlalin.doctor.bean.LipidRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LipidRecordAdapter extends BaseAdapter {

	/**
	 * One formatter per adapter; each record is handed this formatter to render its timestamp as
	 * year-month-day hour:minute.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	private LayoutInflater inflater;
	private List<LipidRecord> data;
	private LipidRecordActivity context;

	public LipidRecordAdapter(LipidRecordActivity c) {
		context=c;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<LipidRecord>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public LipidRecord getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes by index with no bounds check; an invalid position throws.
	 */
	public void remove(int position){
		data.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * infos must not be null, because ArrayList.addAll throws on a null collection.
	 */
	public void addData(List<LipidRecord> infos) {
		if (data == null) {
			data = new ArrayList<LipidRecord>();
		}
		data.addAll(infos);
		notifyDataSetChanged();
	}

	/**
	 * Clears existing rows before copying the new ones in; datas must not be null.
	 */
	public void setItemData(List<LipidRecord> datas) {
		if (data == null) {
			data = new ArrayList<LipidRecord>();
		} else {
			data.clear();
		}
		data.addAll(datas);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final LipidRecord item = getItem(position);
		// A new holder is created on every call, but a recycled row replaces it with the holder
		// stored in the view's tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lipid_record_item_layout,
					null);
			holder.lipid_value_layout=(LinearLayout)convertView.findViewById(R.id.lipid_value_layout);
			holder.lipid_value = (TextView) convertView
					.findViewById(R.id.lipid_value);
			holder.lipid_date = (TextView) convertView.findViewById(R.id.lipid_date);
			holder.lipid_source = (TextView) convertView.findViewById(R.id.lipid_source);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Levels 2, 0 and 1 map to the high, low and normal circles. Any other level keeps
		// whatever background the recycled row had before.
		if (item.getLevel() == 2) {
			holder.lipid_value_layout.setBackground(context.getResources().getDrawable(R.drawable.high_level_circle));
		} else if (item.getLevel() == 0) {
			holder.lipid_value_layout.setBackground(context.getResources().getDrawable(R.drawable.low_level_circle));
		} else if (item.getLevel() == 1){
			holder.lipid_value_layout.setBackground(context.getResources().getDrawable(R.drawable.normal_level_circle));
		}
		holder.lipid_value.setText(item.getHdlc() + "");	
		holder.lipid_date.setText(item.getTimeStamp(sdf));
		fromSource(holder, item.getSource());
		return convertView;
	}
	public class ViewHolder {
		public LinearLayout lipid_value_layout;
		public TextView lipid_value;
		public TextView lipid_date;
		public TextView lipid_source;
	}
	
	/**
	 * Source 1 is manual input; 0 and every other value fall back to device sync, with the
	 * matching icon.
	 */
	private void fromSource(final ViewHolder holder, final int source){
		switch (source) {
		case 0:
			holder.lipid_source.setText("设备同步");
			Drawable drawable = context.getResources().getDrawable(R.drawable.icon_auto);
			// setCompoundDrawables uses the drawable's current bounds, so they are set to its
			// minimum size first; with zero bounds the icon would not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.lipid_source.setCompoundDrawables(drawable, null, null, null);
			break;
		case 1:
			holder.lipid_source.setText("手动输入");
			drawable = context.getResources().getDrawable(R.drawable.edit_icon_gray);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.lipid_source.setCompoundDrawables(drawable, null, null, null);
			break;
		default:
			holder.lipid_source.setText("设备同步");
			drawable = context.getResources().getDrawable(R.drawable.icon_auto);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.lipid_source.setCompoundDrawables(drawable, null, null, null);
			break;
		}
	}
}
