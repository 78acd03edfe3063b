/*
 * Displays a list of blood-glucose records, one row per record. Each row shows a coloured circle
 * behind the value, a reading-time label, a formatted timestamp and a source label with an icon.
 * The hosting activity fills the backing list through addData or setItemData and can drop rows
 * with remove. Each of these calls notifyDataSetChanged so the list redraws. The three circle
 * drawables and the SDK level are read once in the constructor, and getView reuses them for every
 * row.
 */
package com.garlalin.doctor.adapter;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.GlucoseRecordActivity;
import com.garlalin.doctor.bean.GlucoseRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GlucoseRecordAdapter extends BaseAdapter {
	private GlucoseRecordActivity context;
	private LayoutInflater inflater;
	private List<GlucoseRecord> data;
	 /**
	  * Cached once so getView can choose between setBackgroundDrawable and setBackground without
	  * reading Build on every row.
	  */
	 private int sdk;
	 /**
	  * The three level drawables are loaded once here and shared by every row. getView only
	  * assigns them and never reloads them.
	  */
	 private Drawable high_level_circle_drawable;
	 private Drawable low_level_circle_drawable;
	 private Drawable normal_level_circle_drawable;
	public GlucoseRecordAdapter(GlucoseRecordActivity  c){
		context = c;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<GlucoseRecord>();
		sdk = Build.VERSION.SDK_INT;
		high_level_circle_drawable=context.getResources().getDrawable(R.drawable.high_level_circle);
		low_level_circle_drawable=context.getResources().getDrawable(R.drawable.low_level_circle);
		normal_level_circle_drawable=context.getResources().getDrawable(R.drawable.normal_level_circle);
	}
	
	
	
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public GlucoseRecord getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row id is just the index, so ids shift after remove or setItemData.
		return position;
	}
	
	/**
	 * ArrayList.remove throws IndexOutOfBoundsException when position is outside 0..getCount()-1.
	 * On success, every later row moves up one index.
	 */
	public void remove(int position){
		data.remove(position);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appends after the existing rows without clearing them. Passing a null list makes addAll
	 * throw NullPointerException.
	 */
	public void addData(List<GlucoseRecord> infos){
		if(data==null){
			data=new ArrayList<GlucoseRecord>();
		}
		data.addAll(infos);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the contents instead of appending. The old rows are cleared first, and the same
	 * list instance is kept.
	 */
	public void setItemData(List<GlucoseRecord> datas){
		if(data==null){
			data=new ArrayList<GlucoseRecord>();
		}else{
			data.clear();
		}
		data.addAll(datas);
		this.notifyDataSetChanged();
	}

	public class ViewHolder{
		public LinearLayout glucose_value_layout;
		public TextView glucose_value;
		public TextView glucose_point;
		public TextView glucose_date;
		public TextView glucose_source;
	}

	/**
	 * A single formatter handed to each record in getView, so rows format their times as
	 * yyyy-MM-dd HH:mm.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call. In the recycled branch it is then replaced by the
		// one stored in the view's tag.
		final GlucoseRecord item = data.get(position);
		ViewHolder holder = new ViewHolder();
		if(convertView==null){
			convertView = inflater.inflate(R.layout.glucose_record_item_layout, null);
			holder.glucose_value_layout=(LinearLayout)convertView.findViewById(R.id.glucose_value_layout);
			holder.glucose_value = (TextView)convertView.findViewById(R.id.glucose_value);
			holder.glucose_point = (TextView)convertView.findViewById(R.id.glucose_point);
			holder.glucose_date = (TextView)convertView.findViewById(R.id.glucose_date);
			holder.glucose_source = (TextView)convertView.findViewById(R.id.glucose_source);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Level 3 is the normal band. For example, level 5 gets the high circle, 1 gets the low
		// circle and exactly 3 gets the normal one.
		if(item.getLevel()>3){
			// setBackground only exists from JELLY_BEAN (API 16), so older devices use the
			// deprecated setBackgroundDrawable. That is why the warning is suppressed on getView.
			if(sdk<Build.VERSION_CODES.JELLY_BEAN){
				holder.glucose_value_layout.setBackgroundDrawable(high_level_circle_drawable);
			}else{
				holder.glucose_value_layout.setBackground(high_level_circle_drawable);
			}
		}else if(item.getLevel()<3){
			if(sdk<Build.VERSION_CODES.JELLY_BEAN){
				holder.glucose_value_layout.setBackgroundDrawable(low_level_circle_drawable);
			}else{
				holder.glucose_value_layout.setBackground(low_level_circle_drawable);
			}
		}else{
			if(sdk<Build.VERSION_CODES.JELLY_BEAN){
				holder.glucose_value_layout.setBackgroundDrawable(normal_level_circle_drawable);
			}else{
				holder.glucose_value_layout.setBackground(normal_level_circle_drawable);
			}
		}
		// Concatenating with an empty string turns the value into text whatever its numeric type.
		holder.glucose_value.setText(""+item.getValue());
		// The record's numeric type is turned into a label before it is written to the point
		// TextView.
		glucosePoint(holder, convertType(item.getType()));
		holder.glucose_date.setText(item.getTimeStamp(sdf));
		glucoseSource(holder,item.getSource());
		return convertView;
	}
	
	public static void glucosePoint(ViewHolder holder,String str){
		holder.glucose_point.setText(str);
	}
	/**
	 * Maps reading-time codes 0 to 9 to fixed labels. Any other code, including negatives, falls
	 * to the default label.
	 */
	private String convertType(int type){
		String s;
		switch (type) {
        case 0:
            s = "空腹";
            break;
        case 1:
            s = "早餐后";
            break;
        case 2:
            s = "午餐前";
            break;
        case 3:
            s = "午餐后";
            break;
        case 4:
            s = "晚餐前";
            break;
        case 5:
            s = "晚餐后";
            break;
        case 6:
            s = "睡前";
            break;
        case 7:
            s = "凌晨";
            break;
        case 8:
            s = "夜间";
            break;
        case 9:
            s = "";
            break;
        default:
            s = "随机";
            break;
        }
		return s;
	}
	/**
	 * Source 1 gets the edit icon and its own label. Source 0 and every other value get the auto
	 * icon and the same label.
	 */
	private void glucoseSource(ViewHolder holder,int source){
		switch (source) {
		case 0:
			holder.glucose_source.setText("设备同步");
			Drawable drawable0=context.getResources().getDrawable(R.drawable.icon_auto);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
			// to its minimum size first.
			drawable0.setBounds(0, 0, drawable0.getMinimumWidth(), drawable0.getMinimumHeight());
			holder.glucose_source.setCompoundDrawables(drawable0, null, null, null);
			break;
		case 1:
			holder.glucose_source.setText("手动输入");
			Drawable drawable1=context.getResources().getDrawable(R.drawable.edit_icon_gray);
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
			holder.glucose_source.setCompoundDrawables(drawable1, null, null, null);
			break;
		default:
			holder.glucose_source.setText("设备同步");
			Drawable drawable=context.getResources().getDrawable(R.drawable.icon_auto);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.glucose_source.setCompoundDrawables(drawable, null, null, null);
			break;
		}
	}
}
