/*
 * Lists drug names, one TextView per row. The backing list can be appended to one item at a time
 * or in bulk, replaced with the caller's own list, or edited in place by updateData, which matches
 * entries on id. getData hands out the same list the adapter renders from. Every mutator ends with
 * notifyDataSetChanged so the list view redraws.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DrugInfo;

import java.util.ArrayList;
import java.util.List;

public class DrugAdapter extends BaseAdapter {

    private List<DrugInfo> data; // 共享数据
    private Activity context;
    private LayoutInflater inflater;

    public DrugAdapter(Activity c) {
        super();
        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public DrugInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Overwrites, field by field, each existing entry whose id matches ch's, keeping the same
     * objects in the list; with no match nothing changes, but the view is still refreshed. ch must
     * not be null when the list has items.
     */
    public void updateData(DrugInfo ch) {
        if (data != null && data.size() > 0) {
            for (DrugInfo item : data) {
                if (item.getId() == ch.getId()) {
                    item.setId(ch.getId());
                    item.setName(ch.getName());
                    item.setDosage(ch.getDosage());
                    item.setFrequency(ch.getFrequency());
                    item.setMedicine_type(ch.getMedicine_type());
                    item.setStartdate(ch.getStartdate());
                    item.setSub_type(ch.getSub_type());
                    item.setUnit(ch.getUnit());
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a single entry at the end of the list.
     */
    public void addData(DrugInfo ci) {
        if (data == null) {
            data = new ArrayList<DrugInfo>();
        }
        data.add(ci);
        notifyDataSetChanged();
    }

    public void addData(List<DrugInfo> result) {
        if (data == null) {
            data = new ArrayList<DrugInfo>();
        }
        data.addAll(result);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it only show after
     * notifyDataSetChanged is called.
     */
    public List<DrugInfo> getData() {
        return data;
    }

    /**
     * Adopts new_data itself instead of copying it, so later addData and updateData calls also
     * change the caller's list; a null argument becomes a new empty list.
     */
    public void setData(List<DrugInfo> new_data) {
        if (new_data != null) {
            data = new_data;
        } else {
            data = new ArrayList<DrugInfo>();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrugInfo item = data.get(position);
        // Replaced by the holder from the row's tag when convertView is reused.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drug_item_layout, null);
            holder.drug_name = (TextView) convertView.findViewById(R.id.drug_name);
            // 用于保存View中的控件对象
            convertView.setTag(holder);

        } else {

            // 返回与View相关的ViewHolder对象
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置TextView控件的内容
        holder.drug_name.setText(item.getName());
        return convertView;

    }

    public class ViewHolder {
        public TextView drug_name;
    }
}
