/*
 * Shows a medication history list whose rows carry a date, a drug name, an action and a variable
 * number of detail lines. Data enters either by appending, through both addData forms, or by
 * replacing through setData; both redraw, while clearData empties the list without redrawing. For
 * each row getView clears the detail container and inflates one solution_detail_item per
 * SolutionDetailItem, so the number of detail lines can differ from row to row.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.MedicationHistoryInfo;
import com.garlalin.doctor.bean.SolutionDetailItem;

import java.util.ArrayList;
import java.util.List;

public class MedicationHistoryItemAdapter extends BaseAdapter {

    private List<MedicationHistoryInfo> contentInfos;

    public List<MedicationHistoryInfo> getContentInfos() {
        return contentInfos;
    }

    // 定义LayoutInflater对象
    private LayoutInflater inflater = null;

    private Activity context;

    public MedicationHistoryItemAdapter(Activity pcontext){
        this.context = pcontext;
        inflater = LayoutInflater.from(context);
        contentInfos = new ArrayList<MedicationHistoryInfo>();
    }

    @Override
    public int getCount() {
        return contentInfos.size();
    }

    @Override
    public MedicationHistoryInfo getItem(int arg0) {
        return contentInfos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Appends the single item as given, with no null check, and redraws.
     */
    public void addData(MedicationHistoryInfo info){
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationHistoryInfo>();
        }

        contentInfos.add(info);

        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows. A null or empty list adds nothing but still triggers a
     * redraw.
     */
    public void addData(List<MedicationHistoryInfo> infos) {
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationHistoryInfo>();
        }

        if (infos != null && infos.size() > 0) {
            contentInfos.addAll(infos);
        }

        notifyDataSetChanged();
    }

    /**
     * Clears first so the result holds only infos; null or empty yields an empty list.
     */
    public void setData(List<MedicationHistoryInfo> infos) {

        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationHistoryInfo>();
        } else {
            contentInfos.clear();
        }

        if (infos != null && infos.size() > 0) {
            contentInfos.addAll(infos);
        }

        notifyDataSetChanged();

    }

    /**
     * Empties without notifyDataSetChanged; the visible rows update only at the next notify.
     */
    public void clearData() {
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationHistoryInfo>();
        }
        if (contentInfos.size() > 0) {
            contentInfos.clear();
        }
    }

    public static class ViewHolder {
        TextView medication_option_time;
        TextView medication_name;
        TextView medication_option;
        LinearLayout multi_content_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MedicationHistoryInfo contentInfo = contentInfos.get(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater
                    .inflate(R.layout.medication_history_item, null);

            holder.medication_option_time = (TextView) convertView.findViewById(R.id.medication_option_time);
            holder.medication_name = (TextView) convertView.findViewById(R.id.medication_name);
            holder.medication_option = (TextView) convertView.findViewById(R.id.medication_option);
            holder.multi_content_layout = (LinearLayout) convertView.findViewById(R.id.multi_content_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.medication_option_time.setText(contentInfo.getDate());
        holder.medication_name.setText(contentInfo.getName());
        holder.medication_option.setText(contentInfo.getAction());
        // The container is emptied on each bind because a recycled row still holds the detail
        // views of its previous item; without this, lines from several items would pile up in one
        // row.
        holder.multi_content_layout.removeAllViews();

        View item_view = null;
        TextView item_title;
        TextView item_content;
        String value;

        List<SolutionDetailItem> details = contentInfo.getDetails();

        if (details != null && details.size() > 0) {
            for (SolutionDetailItem info : details) {
                // Each detail line is a freshly inflated view, so a row with five details inflates
                // five views on every bind.
                item_view = inflater.inflate(R.layout.solution_detail_item, null);
                item_title = (TextView) item_view.findViewById(R.id.item_title);
                item_content = (TextView) item_view.findViewById(R.id.item_content);

                item_title.setText(info.getTitle());

                // The text is the value, a space, then the suffix, with null parts replaced by
                // empty strings. Value 5 with suffix "mg" gives "5 mg", a null value gives " mg",
                // and a null suffix gives "5 ".
                if(info.getValue() == null){
                    value = "";
                }else{
                    value = info.getValue().toString();
                }

                item_content.setText(value + " " + (info.getSurfix() == null ? "" : info.getSurfix()));

                holder.multi_content_layout.addView(item_view);
            }
        }

        return convertView;
    }

}
