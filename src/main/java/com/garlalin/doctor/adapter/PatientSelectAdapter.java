/*
 * Lists patients for selection with a check box on each row, keeping the choice in each
 * PatientInfo's checked flag rather than in the adapter. getSelectedData collects the checked
 * items. Each check change pushes the new count to the hosting activity when that activity is a
 * TagsPatientSelectActivity or a GroupingPatientSelectActivity. setData replaces the rows and
 * addData appends them, and getView shows the avatar, name, comment and up to five status badges.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.GroupingPatientSelectActivity;
import com.garlalin.doctor.activity.TagsPatientSelectActivity;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatientSelectAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private BaseActivity context;
	/**
	 * getData hands out this same list, so callers see, and can change, the list the rows are
	 * drawn from.
	 */
	private ArrayList<PatientInfo> data;
	
	public PatientSelectAdapter(BaseActivity c) {
		this.context = c;
		this.inflater = LayoutInflater.from(context);
		data = new ArrayList<PatientInfo>();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PatientInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取当前所有设置数据
	 * @return
	 */
	public ArrayList<PatientInfo> getData() {
		return data;
	}
	
	/**
	 * 获取当前选中的数据
	 * @return
	 */
	public List<PatientInfo> getSelectedData() {
		// Stays null when the adapter has no rows at all, so callers must check for null; with
		// rows but nothing checked, an empty list is returned.
		List<PatientInfo> list = null;
		if (data != null && data.size() > 0) {
			list = new ArrayList<PatientInfo>();
			for (PatientInfo patientInfo : data) {
				if (patientInfo.isChecked()) {
					list.add(patientInfo);
				}
			}
			
		}
		return list;
	}
	
	/**
	 * 添加数据并更新
	 * @param new_data
	 */
	public void addData(List<PatientInfo> new_data){
		if (data == null) {
			data = new ArrayList<PatientInfo>();
		}
		// Unlike setData, nothing is refreshed when new_data is null or empty.
		if (new_data != null && new_data.size() > 0) {
			data.addAll(new_data);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 清空原数据并填充数据
	 * @param new_data
	 */
	public void setData(List<PatientInfo> new_data){
		if (data == null) {
			data = new ArrayList<PatientInfo>();
		}else{
			data.clear();
		}
		if (new_data != null && new_data.size() > 0) {
			data.addAll(new_data);
		}
		// Refreshes even for empty input so a cleared list redraws as empty.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PatientInfo item = data.get(position);
		ViewHolder holder  = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.patient_list_select_item_layout, null);
			holder.patient_portrait = (CircularImage) convertView.findViewById(R.id.patient_portrait);
			holder.patient_name     = (TextView) convertView.findViewById(R.id.patient_name);
			holder.new_patient_status = (TextView) convertView.findViewById(R.id.new_patient_status);
			holder.case_status = (TextView) convertView.findViewById(R.id.case_status);
			holder.glucose_status = (TextView) convertView.findViewById(R.id.glucose_status);
			holder.pressure_status = (TextView) convertView.findViewById(R.id.pressure_status);
			holder.record_status = (TextView) convertView.findViewById(R.id.record_status);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.patient_check = (CheckBox) convertView.findViewById(R.id.patient_check);
			// The listener is attached once per inflated row, so it reads the row's current item
			// from the check box tag instead of capturing item.
			final ViewHolder finalViewHolder = holder;
			holder.patient_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					PatientInfo info = (PatientInfo) finalViewHolder.patient_check.getTag();
					if (isChecked) {
						info.setChecked(true);
					} else {
						info.setChecked(false);
					}
					// Other host activities get no count update; a null from getSelectedData,
					// which happens only when there are no rows, counts as 0.
					if (context instanceof TagsPatientSelectActivity) {
						int select_count = 0;
						if (getSelectedData() != null ) {
							select_count = getSelectedData().size();
						}
						((TagsPatientSelectActivity)context).setSelectPatientCount(select_count);
					}else if (context instanceof GroupingPatientSelectActivity) {
						int select_count = 0;
						if (getSelectedData() != null ) {
							select_count = getSelectedData().size();
						}
						((GroupingPatientSelectActivity)context).setSelectPatientCount(select_count);
					}
				}
			});
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// A blank or whitespace-only URL skips the loader and shows the default photo directly.
		if (item.getAvatar_url() == null || item.getAvatar_url().trim().equals("")) {
			holder.patient_portrait.setImageResource(R.drawable.default_user_photo);
		}else{
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(holder.patient_portrait, item.getAvatar_url(),
					null, R.drawable.default_user_photo);
		}
		
		holder.patient_name.setText(item.getName());
		holder.comment.setText(item.getComment());

		// The badges are hidden first because a recycled row keeps the previous patient's
		// visibility.
		holder.new_patient_status.setVisibility(View.GONE);
		holder.case_status.setVisibility(View.GONE);
		holder.glucose_status.setVisibility(View.GONE);
		holder.pressure_status.setVisibility(View.GONE);
		holder.record_status.setVisibility(View.GONE);
		
		String status_types = item.getStatus_types();
		if(status_types!=null)
		{
			String[] a = status_types.split(",");
			if(a!=null && a.length>0)
			{
				// Only these five keys have badges, so any other key, and the single empty element
				// that splitting "" gives, leaves them hidden; for example,
				// "case_status,glucose_status" shows just the case and glucose badges.
				for (String string : Arrays.asList(status_types.split(","))) {
					if ("new_status".equals(string)) {
						holder.new_patient_status.setVisibility(View.VISIBLE);
					} else if ("case_status".equals(string)) {
						holder.case_status.setVisibility(View.VISIBLE);
					} else if ("glucose_status".equals(string)) {
						holder.glucose_status.setVisibility(View.VISIBLE);
					} else if ("pressure_status".equals(string)) {
						holder.pressure_status.setVisibility(View.VISIBLE);
					} else if ("record_status".equals(string)) {
						holder.record_status.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		
		// The tag must be set before setChecked, because setChecked fires the listener when the
		// state changes and the listener writes to whatever item the tag holds before recounting
		// the checked items for the activity.
		holder.patient_check.setTag(item);
		if (item.isChecked()) {
			holder.patient_check.setChecked(true);
		}else{
			holder.patient_check.setChecked(false);
		}
		
		return convertView;
	}
	
	public class ViewHolder{
		public CircularImage patient_portrait;
		public TextView     patient_name;
		public TextView     new_patient_status;//新用户
		public TextView     case_status;//病例
		public TextView     glucose_status;//血糖
		public TextView     pressure_status;//血压
		public TextView     record_status;//健康档案
		public TextView     comment;
		public CheckBox     patient_check;
	}

}
