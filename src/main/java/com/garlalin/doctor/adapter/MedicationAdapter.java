/*
 * Feeds a list view with one row per DrugInfo, showing only the drug name from the task_item
 * layout. The adapter owns its list: setData replaces the contents and redraws, clearData empties
 * it without redrawing, and getContentInfos exposes the same list the rows are built from.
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

public class MedicationAdapter extends BaseAdapter {

    private List<DrugInfo> contentInfos;

    public List<DrugInfo> getContentInfos() {
        return contentInfos;
    }

    // 定义LayoutInflater对象
    private LayoutInflater inflater = null;

    private Activity context;

    public MedicationAdapter(Activity pcontext){
        this.context = pcontext;
        inflater = LayoutInflater.from(context);
        contentInfos = new ArrayList<DrugInfo>();
    }

    @Override
    public int getCount() {
        return contentInfos.size();
    }

    @Override
    public DrugInfo getItem(int arg0) {
        return contentInfos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    public void setData(List<DrugInfo> infos) {

        // Replaces rather than appends. A null or empty argument leaves the list empty, and the
        // redraw happens in either case.
        if (contentInfos == null) {
            contentInfos = new ArrayList<DrugInfo>();
        } else {
            contentInfos.clear();
        }

        if (infos != null && infos.size() > 0) {
            contentInfos.addAll(infos);
        }

        notifyDataSetChanged();

    }

    /**
     * Does not call notifyDataSetChanged, so the rows on screen change only after the next notify,
     * for example from setData.
     */
    public void clearData() {
        if (contentInfos == null) {
            contentInfos = new ArrayList<DrugInfo>();
        }
        if (contentInfos.size() > 0) {
            contentInfos.clear();
        }
    }

    public static class ViewHolder {
        TextView drug_name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrugInfo contentInfo = contentInfos.get(position);

        ViewHolder holder;
        // A row view is inflated and its TextView looked up only once; recycled rows reuse the
        // holder kept in their tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater
                    .inflate(R.layout.task_item, null);

            holder.drug_name = (TextView) convertView.findViewById(R.id.drug_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.drug_name.setText(contentInfo.getName());

        return convertView;
    }

}
