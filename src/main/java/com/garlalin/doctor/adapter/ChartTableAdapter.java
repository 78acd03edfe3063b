/*
 * Shows a list of GlucoseDayRecord objects as table rows, one row per record. setData replaces the
 * held list and asks the attached list view to redraw. getView then inflates or reuses a row,
 * caches its text views in a ViewHolder stored as the view's tag, and fills one date cell plus
 * eight reading cells from the record's daily list. Readings of zero or below, and whole rows
 * whose daily list does not hold exactly eight entries, show "- -" instead of a number.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.GlucoseDayRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartTableAdapter extends BaseAdapter
{
	private Activity context;
	private LayoutInflater inflater;
	
	/**
	 * Starts as an empty list, so getCount returns 0 until setData is called.
	 */
	List<GlucoseDayRecord> data;
	private SimpleDateFormat sdf1;

	public ChartTableAdapter(Activity activity)
	{
		super();
		this.context = activity;
		this.inflater = LayoutInflater.from(context);
		this.data = new ArrayList<GlucoseDayRecord>();
		// Only month and day are printed, using the default locale and time zone.
		this.sdf1 = new SimpleDateFormat("MM-dd");
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public GlucoseDayRecord getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Copies the entries into the adapter's own list rather than keeping the caller's list, so
	 * later changes to mList do not reach the table.
	 */
	public void setData(List<GlucoseDayRecord> mList)
	{
		if (data == null)
		{
			data = new ArrayList<GlucoseDayRecord>();
		} else
		{
			data.clear();
		}
		data.addAll(mList);
		// Makes the attached list view query getCount and getView again with the new contents.
		this.notifyDataSetChanged();
	}

	public class ViewHolder
	{
		public TextView record_time;
		public TextView fasting;
		public TextView beforedawn;
		public TextView after_breakfast_2h;
		public TextView before_lunch;
		public TextView after_lunch_2h;
		public TextView before_dinner;
		public TextView after_dinner_2h;
		public TextView before_going_to_bed;
	}
	
	//获取Item
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	GlucoseDayRecord item = data.get(position);
    	// On a recycled row this fresh holder is discarded and the cached one is taken from the
    	// tag instead.
    	ViewHolder holder = new ViewHolder(); 
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.chart_table_item_layout,
					null);
			holder.record_time = (TextView) convertView.findViewById(R.id.record_time);
			holder.beforedawn = (TextView) convertView.findViewById(R.id.before_dawn);
			holder.fasting = (TextView) convertView.findViewById(R.id.fasting);
			holder.after_breakfast_2h = (TextView) convertView.findViewById(R.id.after_breakfast_2h);
			holder.before_lunch = (TextView) convertView.findViewById(R.id.before_lunch);
			holder.after_lunch_2h = (TextView) convertView.findViewById(R.id.after_lunch_2h);
			holder.before_dinner = (TextView) convertView.findViewById(R.id.before_dinner);
			holder.after_dinner_2h = (TextView) convertView.findViewById(R.id.after_dinner_2h);
			holder.before_going_to_bed = (TextView) convertView.findViewById(R.id.before_going_to_bed);
			
			// Storing the holder lets recycled rows skip the eight findViewById lookups.
			convertView.setTag(holder);
		} else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		//record_time;
		if (item.getDaily() != null && !item.getDaily().isEmpty())
		{
			// The first entry's time is treated as seconds, so it is multiplied by 1000 for Date;
			// for example 86400 becomes "01-02" in a UTC zone.
			long time = item.getDaily().get(0).getTime();
			holder.record_time.setText(sdf1.format(new Date(time * 1000)));
		}
		else
		{
			// Cleared explicitly because a recycled row would otherwise keep the previous record's
			// date.
			holder.record_time.setText("");
		}
		
		// Entries map by index: 0 fasting, 1 to 6 the after-breakfast through bedtime cells, and 7
		// the before-dawn cell.
		if(item.getDaily() != null && item.getDaily().size() == 8)
		{
	    	//01 fasting
			if (item.getDaily().get(0).getValue() > 0)
				holder.fasting.setText(item.getDaily().get(0).getValue() + "");
			else
				holder.fasting.setText("- -");
			
			//02 after_breakfast_2h
			if (item.getDaily().get(1).getValue() > 0)
				holder.after_breakfast_2h.setText(item.getDaily().get(1).getValue() + "");
			else
				holder.after_breakfast_2h.setText("- -");
			
			//03 before_lunch
			if ( item.getDaily().get(2).getValue() > 0)
				holder.before_lunch.setText(item.getDaily().get(2).getValue() + "");
			else
				holder.before_lunch.setText("- -");
			
			//04 after_lunch_2h
			if (item.getDaily().get(3).getValue() > 0)
				holder.after_lunch_2h.setText(item.getDaily().get(3).getValue() + "");
			else
				holder.after_lunch_2h.setText("- -");
			
			//05 before_dinner
			if (item.getDaily().get(4).getValue() > 0)
				holder.before_dinner.setText(item.getDaily().get(4).getValue() + "");
			else
				holder.before_dinner.setText("- -");
			
			//06 after_dinner_2h
			if (item.getDaily().get(5).getValue() > 0)
				holder.after_dinner_2h.setText(item.getDaily().get(5).getValue() + "");
			else
				holder.after_dinner_2h.setText("- -");
			
			//07 before_going_to_bed
			if (item.getDaily().get(6).getValue() > 0)
				holder.before_going_to_bed.setText(item.getDaily().get(6).getValue() + "");
			else
				holder.before_going_to_bed.setText("- -");
			
			//08 before_dawn
			if (item.getDaily().get(7).getValue() > 0)
				holder.beforedawn.setText(item.getDaily().get(7).getValue() + "");
			else
				holder.beforedawn.setText("- -");
		}
		else
		{
			// Every reading cell is reset here for the same reason: recycled rows keep their old
			// text.
			holder.fasting.setText("- -");
			holder.beforedawn.setText("- -");
			holder.after_breakfast_2h.setText("- -");
			holder.before_lunch.setText("- -");
			holder.after_lunch_2h.setText("- -");
			holder.before_dinner.setText("- -");
			holder.after_dinner_2h.setText("- -");
			holder.before_going_to_bed.setText("- -");
		}
		return convertView;
    }
	
}
