/*
 * Shows appointment time slots in one of two modes chosen when data is set. In phone mode every
 * row shows a phone icon, a fixed line of text and the booked count, with the two time lines
 * hidden. Otherwise each slot's start and end timestamps go through stamp2Time. That method
 * formats both with DateUtil.stamp2Time and splits the results into a day part and a time part,
 * held in an EveryTime. The rows then show the day, the start-end range and booked/capacity.
 * setData must run before rows are drawn, because it sets both the list and the mode.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;
import com.garlalin.doctor.tool.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleLeftViewAdapter extends BaseAdapter
{

    Context context;
    LayoutInflater inflater;
    /**
     * One flag for the whole list, set only by setData; every row is drawn in the same mode.
     */
    private boolean isPhone;

    public static class ViewHolder
    {
        public TextView date,date2,date3,booked,tex_appointment_words;
        public ImageView schedule_imageview_item;

    }

    private List<AppointmentTimeSlotInfo> beanList;
    private int selectedPosition = -1;

    public ScheduleLeftViewAdapter(Context context)
    {
        this.context = context;
        beanList = new ArrayList<AppointmentTimeSlotInfo>();
        try
        {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e)
        {
        }
    }

    /**
     * Only stores the index; the getView shown here does not read it.
     */
    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    @Override
    public int getCount()
    {
        return beanList.size();
    }

    @Override
    public AppointmentTimeSlotInfo getItem(int position)
    {
        return beanList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * data must be non-null, since addAll throws NullPointerException on null. The Boolean is
     * unboxed into the field, so a null isPhone throws too.
     */
    public void setData(List<AppointmentTimeSlotInfo> data, Boolean isPhone)
    {
        this.isPhone = isPhone;
        if (beanList == null)
        {
            beanList = new ArrayList<AppointmentTimeSlotInfo>();
        }
        else
        {
            beanList.clear();
        }
        beanList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * A position at or past the end is skipped, but notifyDataSetChanged still runs.
     */
    public void remove(int position)
    {
        if (beanList != null && beanList.size() > position)
        {
            beanList.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        final AppointmentTimeSlotInfo item = beanList.get(position);
        if (convertView == null)
        {

            convertView = inflater.inflate(R.layout.appointment_time_slot_item_layout, null);

            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.date2 = (TextView) convertView.findViewById(R.id.date2);
            holder.date3 = (TextView) convertView.findViewById(R.id.date3);
            holder.tex_appointment_words = (TextView) convertView.findViewById(R.id.tex_appointment_words);
            holder.booked = (TextView) convertView.findViewById(R.id.booked);
            holder.schedule_imageview_item = (ImageView) convertView.findViewById(R.id.schedule_imageview_item);
            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Phone mode hides date2 and date3 and shows only the booked count, with no capacity.
        if(isPhone) {
            holder.schedule_imageview_item.setImageResource(R.drawable.consultation_phone);
            holder.date.setText("任意时间可接听电话的患者");
            holder.booked.setText(""+item.getBooked());
            holder.date2.setVisibility(View.GONE);
            holder.date3.setVisibility(View.GONE);
        }else{
            holder.schedule_imageview_item.setImageResource(R.drawable.consultation_add);
            // The visible states are set again below after the texts, so recycled rows from phone
            // mode show both time lines.
            holder.date2.setVisibility(View.VISIBLE);
            // EveryTime serves as both input and output. This instance carries the raw timestamps,
            // and stamp2Time returns a second instance holding the formatted strings.
            EveryTime ev = new EveryTime();
            ev.setStartTime(item.getStarttime());
            ev.setEndTime(item.getEndtime());
            EveryTime formatted = stamp2Time(ev);
            // Worked case: if the start formats as "A B" and the end as "C D", date shows A. date2
            // and date3 both show "B-D".
            holder.date.setText(formatted.getYear());
            holder.date2.setText(formatted.getStartDate()+"-"+formatted.getEndDate());
            holder.date3.setText(formatted.getStartDate()+"-"+formatted.getEndDate());
            holder.date2.setVisibility(View.VISIBLE);
            holder.date3.setVisibility(View.VISIBLE);
            // Booked count and capacity joined by the separator string; for example, 3 booked of
            // 10 gives "3", the separator, then "10".
            holder.booked.setText(item.getBooked()
                    + context.getResources().getString(R.string.separate_sign)
                    + item.getCapacity());
        }

        return convertView;
    }

    /*时间戳转为日期及起止时间*/
    private EveryTime stamp2Time(EveryTime ev){
        EveryTime result = new EveryTime();
        // The long timestamps are turned into decimal strings because DateUtil.stamp2Time is
        // called with a String.
        String start = String.valueOf(ev.getStartTime());
        String end = String.valueOf(ev.getEndTime());

        // The formatted start time is split on spaces. Part 0 becomes year and part 1 becomes
        // startDate. The formatted text must contain a space, or startParts[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] startParts = DateUtil.stamp2Time(start).split(" ");
        String year = startParts[0];
        String startDate = startParts[1];

        String[] endParts = DateUtil.stamp2Time(end).split(" ");
        // Only the end's second part is used, so the day shown always comes from the start
        // timestamp even if the end falls on another day.
        String endDate = endParts[1];

        result.setYear(year);
        result.setStartDate(startDate);
        result.setEndDate(endDate);

        return result;

    }

    /**
     * Inner, non-static holder used only inside this adapter; the timestamp fields are the input
     * and the three strings are the formatted output.
     */
    public class EveryTime{
        private long startTime;
        private long endTime;
        private String year;
        private String startDate;
        private String endDate;

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
    }
}
