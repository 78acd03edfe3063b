/*
 * Lists auto-reply entries by name, each with a label showing whether it is on or off. The label
 * is coloured hilight_text_color when on and item_text_color when off. setData replaces the
 * backing list, addData appends to it and remove shortens it, and each call refreshes the list
 * view.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AutoReplyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动回复列表适配器
 */
public class AutoReplyAdapter extends BaseAdapter {
    private Activity context;
    private LayoutInflater inflater;
    private List<AutoReplyInfo> data;
    /**
     * Fixed labels for the on and off states, shown as they are.
     */
    private static final String ON = "已开启";
    private static final String OFF = "未开启";

    public AutoReplyAdapter(Activity c) {
        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<AutoReplyInfo>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AutoReplyInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addData(List<AutoReplyInfo> new_data) {
        if (data == null) {
            data = new ArrayList<AutoReplyInfo>();
        }
        // A null new_data throws from addAll.
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    public void setData(List<AutoReplyInfo> new_data) {
        if (data == null) {
            data = new ArrayList<AutoReplyInfo>();
        } else {
            data.clear();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * The index must be in 0..getCount()-1.
     */
    public void remove(int postion) {
        data.remove(postion);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoReplyInfo item = data.get(position);
        ViewHolder holder = new ViewHolder();
        // Views are inflated and cached only when no recycled row is passed in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.auto_reply_item, null);
            holder.auto_reply_title = (TextView) convertView.findViewById(R.id.auto_reply_title);
            holder.auto_reply_on_off = (TextView) convertView.findViewById(R.id.auto_reply_on_off);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.auto_reply_title.setText(item.getName());
        // Both branches set the text and the colour, so a recycled row never keeps the other
        // state's look.
        if (item.isOn()) {
            holder.auto_reply_on_off.setText(ON);
            holder.auto_reply_on_off.setTextColor(context.getResources().getColor(R.color.hilight_text_color));
        } else {
            holder.auto_reply_on_off.setText(OFF);
            holder.auto_reply_on_off.setTextColor(context.getResources().getColor(R.color.item_text_color));
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView auto_reply_title;
        public TextView auto_reply_on_off;
    }
}
