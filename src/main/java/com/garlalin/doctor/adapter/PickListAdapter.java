/*
 * Single-choice list of PickInfo items with a radio button on each row. The choice is kept as the
 * chosen item's id in check_id. Tapping a row's button stores its id and refreshes every row, so
 * only the matching row stays checked. getChecked then finds the item with that id.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PickInfo;

import java.util.ArrayList;
import java.util.List;

public class PickListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Activity context;
	private List<PickInfo> data;
	/**
	 * -1 means nothing is chosen, as long as no item uses -1 as its id.
	 */
	private int check_id = -1;

	public PickListAdapter(Activity c) {
		this.context = c;
		this.inflater = LayoutInflater.from(context);
		data = new ArrayList<PickInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PickInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public PickInfo getChecked(){
		// Linear scan that returns the first item whose id equals check_id, or null when none
		// matches or the list is empty.
		if (data != null && data.size() > 0) {
			for (PickInfo pickInfo : data) {
				if (check_id == pickInfo.getId()) {
					return pickInfo;
				}
			}
		}
		return null;
	}

	/**
	 * 设置数据并刷新
	 * @param infos
	 */
	public void setData(List<PickInfo> infos){
		if (data == null) {
			data = new ArrayList<PickInfo>();
		} else {
			data.clear();
		}
		// check_id is kept across setData, so a choice survives a reload when an item with the
		// same id comes back.
		data.addAll(infos);
		notifyDataSetChanged();
	}

	public int getCheck_id() {
		return check_id;
	}

	public void setCheck_id(int check_id) {
		// This does not refresh the list; notifyDataSetChanged must follow for the rows to show
		// the new choice.
		this.check_id = check_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PickInfo item = data.get(position);
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pick_list_item, null);
			holder.pick_name = (TextView) convertView.findViewById(R.id.pick_name);
			holder.pick_check = (RadioButton) convertView.findViewById(R.id.pick_check);

			final ViewHolder finalViewHolder = holder;
			holder.pick_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PickInfo info = (PickInfo) finalViewHolder.pick_check.getTag();
					// The id check keeps getView's own setChecked(true) on the chosen row from
					// starting another refresh; unchecking never changes check_id.
					if (check_id != info.getId() && isChecked) {
						check_id = info.getId();
						PickListAdapter.this.notifyDataSetChanged();
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag is set before setChecked so that a listener fired here reads this row's item.
		holder.pick_check.setTag(item);
		if (check_id == item.getId()) {
			holder.pick_check.setChecked(true);
		} else {
			holder.pick_check.setChecked(false);
		}
		holder.pick_name.setText(item.getName());

		return convertView;
	}

	public class ViewHolder {
		public TextView pick_name;
		public RadioButton pick_check;
	}

}
