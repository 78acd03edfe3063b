/*
 * Lists call appointment slots, one row per slot showing its date, time range, and booked count
 * against capacity. addData appends rows and setData replaces them, each notifying the list to
 * redraw. getView reuses recycled rows through a ViewHolder kept in the view tag.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CallInfoAppointment;

import java.util.ArrayList;
import java.util.List;

public class CallAppointmentAdapter extends BaseAdapter {

    private List<CallInfoAppointment> data;
    private LayoutInflater inflater;
    private Activity context;

    public CallAppointmentAdapter(Activity c) {

        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<CallInfoAppointment>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CallInfoAppointment getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends after the existing rows, so positions already shown stay valid.
     */
    public void addData(List<CallInfoAppointment> new_data) {
        if (data == null) {
            data = new ArrayList<CallInfoAppointment>();
        }

        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the same list object instead of swapping in the caller's list, so the
     * caller's list is never held by the adapter.
     */
    public void setData(List<CallInfoAppointment> new_data) {

        if (data == null) {
            data = new ArrayList<CallInfoAppointment>();
        } else {
            data.clear();
        }

        data.addAll(new_data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CallInfoAppointment item = data.get(position);
        ViewHolder holder = new ViewHolder();

        // Child views are looked up only when a row is inflated. Recycled rows supply their holder
        // from the tag instead.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.call_appointment_item_layout, null);

            holder.call_appointment_time = (TextView) convertView.findViewById(R.id.call_appointment_time);
            holder.call_time_slot = (TextView) convertView.findViewById(R.id.call_time_slot);
            holder.call_capacity = (TextView) convertView.findViewById(R.id.call_capacity);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.call_appointment_time.setText(item.getDate());
        // Shows the start time, two dashes, then the end time, for example 09:00--10:00.
        holder.call_time_slot.setText(item.getStarttime() + "--" + item.getEndtime());
        // Shows booked places over capacity. For example, 3 booked of 10 places shows 3/10.
        holder.call_capacity.setText(item.getBooked() + "/" + item.getCapacity());

        return convertView;
    }

    public class ViewHolder {

        public TextView call_appointment_time;
        public TextView call_time_slot;
        public TextView call_capacity;
    }
}
