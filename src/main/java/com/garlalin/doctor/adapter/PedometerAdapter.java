/*
 * Shows pedometer records, with the step count, distance, calories and a date from the record's
 * timestamp on each row. The list starts empty. setItemData replaces it, addData appends to it and
 * remove drops one row, and each is followed by a refresh.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.PedometerActivity;
import com.garlalin.doctor.bean.PedometerUserProfileInfo;
import com.garlalin.doctor.tool.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PedometerAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * The activity that hosts the list, used here only to get the LayoutInflater.
	 */
	private PedometerActivity context;//获取上下文 -- 这个context指添加子项的Activity
	private List<PedometerUserProfileInfo> data;
	
	public PedometerAdapter(PedometerActivity c) {
		
		this.context = c;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<PedometerUserProfileInfo>();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PedometerUserProfileInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	/**
	 * 删除子项
	 * @param position
	 */
	public void remove(int position) {
		// position must be from 0 to getCount() minus 1, or ArrayList.remove throws
		// IndexOutOfBoundsException.
		data.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * 添加子项更新页面
	 * 
	 */
	public void addData(List<PedometerUserProfileInfo> pedometerUserProfileInfos){
		if (data == null) {
			data = new ArrayList<PedometerUserProfileInfo>();
		}
			// The argument must not be null, because addAll(null) throws; the refresh still runs
			// when the list is empty.
			data.addAll(pedometerUserProfileInfos);	
		notifyDataSetChanged();
	}
	
	/**
	 * 设置数据显示信息
	 */
	public void setItemData(List<PedometerUserProfileInfo> pedometerUserProfileInfos){
		if (data == null) {
			data = new ArrayList<PedometerUserProfileInfo>();
		}else{
			data.clear();
			
		}
		// The same non-null rule applies as for addData, and passing an empty list clears the
		// rows.
		data.addAll(pedometerUserProfileInfos);
		notifyDataSetChanged();
	    }	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PedometerUserProfileInfo item = data.get(position);//获取到item的值
		ViewHolder holder  = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pedometer_item_layout, null);
			holder.tex_name = (TextView) convertView.findViewById(R.id.tex_name);
			holder.tex_distance = (TextView) convertView.findViewById(R.id.tex_distance);
			holder.tex_calories = (TextView) convertView.findViewById(R.id.tex_calories);
			holder.tex_time = (TextView) convertView.findViewById(R.id.tex_time);
		
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The tex_name field shows the step count; numbers go through String.valueOf because
		// setText would treat an int as a string resource id.
		holder.tex_name.setText(String.valueOf(item.getSteps()));
		holder.tex_distance.setText(String.valueOf(item.getDistance()));
		holder.tex_calories.setText(String.valueOf(item.getCalories()));
		holder.tex_time.setText(DateUtil.stamp2CnYMD(item.getTimestamp()));
		return convertView;
	}
	
	public class ViewHolder{
		TextView tex_name;//记录名称
		TextView tex_distance;//记录距离
		TextView tex_calories;//记录卡路里
		TextView tex_time;//记录时间
	}

	
}
