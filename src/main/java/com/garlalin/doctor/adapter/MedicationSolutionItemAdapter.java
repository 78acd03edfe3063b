/*
 * Lists the medication solutions of one patient. Each row shows a name, an optional edit icon and
 * a variable set of detail lines. The patient id and edit mode are fixed at construction. When
 * is_edit is true the icon is visible, and tapping it opens MedicationSolutionEditActivity for
 * that row's solution, with the result returning to the activity passed in. Data is appended by
 * addData, replaced by setData and emptied without a redraw by clearData.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.MedicationSolutionEditActivity;
import com.garlalin.doctor.bean.MedicationSolutionInfo;
import com.garlalin.doctor.bean.SolutionDetailItem;

import java.util.ArrayList;
import java.util.List;

public class MedicationSolutionItemAdapter extends BaseAdapter {

    private List<MedicationSolutionInfo> contentInfos;

    public List<MedicationSolutionInfo> getContentInfos() {
        return contentInfos;
    }

    // 定义LayoutInflater对象
    private LayoutInflater inflater = null;

    private Activity context;

    /**
     * patient_id is only forwarded to the edit screen; is_edit decides whether the edit icon is
     * shown.
     */
    private int patient_id;
    private boolean is_edit;

    public MedicationSolutionItemAdapter(Activity pcontext, int patient_id,
                                         boolean is_edit) {
        this.context = pcontext;
        inflater = LayoutInflater.from(context);
        contentInfos = new ArrayList<MedicationSolutionInfo>();
        this.patient_id = patient_id;
        this.is_edit = is_edit;
    }

    @Override
    public int getCount() {
        return contentInfos.size();
    }

    @Override
    public MedicationSolutionInfo getItem(int arg0) {
        return contentInfos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Appends one solution as given and redraws.
     */
    public void addData(MedicationSolutionInfo info) {
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationSolutionInfo>();
        }

        contentInfos.add(info);

        notifyDataSetChanged();
    }

    /**
     * A null or empty list appends nothing, but a redraw still happens.
     */
    public void addData(List<MedicationSolutionInfo> infos) {
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationSolutionInfo>();
        }

        if (infos != null && infos.size() > 0) {
            contentInfos.addAll(infos);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the contents; null or empty leaves the list empty.
     */
    public void setData(List<MedicationSolutionInfo> infos) {

        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationSolutionInfo>();
        } else {
            contentInfos.clear();
        }

        if (infos != null && infos.size() > 0) {
            contentInfos.addAll(infos);
        }

        notifyDataSetChanged();

    }

    /**
     * Empties the list without notifyDataSetChanged, so the screen keeps the old rows until the
     * next notify.
     */
    public void clearData() {
        if (contentInfos == null) {
            contentInfos = new ArrayList<MedicationSolutionInfo>();
        }
        if (contentInfos.size() > 0) {
            contentInfos.clear();
        }
    }

    public static class ViewHolder {
        TextView medication_name;
        ImageView medication_option;
        LinearLayout multi_content_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MedicationSolutionInfo contentInfo = contentInfos.get(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater
                    .inflate(R.layout.medication_solution_item, null);

            holder.medication_option = (ImageView) convertView
                    .findViewById(R.id.medication_option);
            holder.medication_name = (TextView) convertView
                    .findViewById(R.id.medication_name);
            holder.multi_content_layout = (LinearLayout) convertView
                    .findViewById(R.id.multi_content_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // is_edit never changes after construction, so every row gets the same visibility; GONE
        // also removes the icon's space from the row.
        if (is_edit) {
            holder.medication_option.setVisibility(View.VISIBLE);
        } else {
            holder.medication_option.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind because it captures contentInfo; a recycled row
        // must open the solution it now shows, not the one it held before.
        holder.medication_option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        MedicationSolutionEditActivity.class);

                // The edit screen receives the solution as the Parcelable "data", the fixed string
                // "edit" under "type", and the patient id. startActivityForResult with
                // edit_requestCode routes the outcome to this context's onActivityResult.
                Bundle data = new Bundle();
                data.putParcelable("data", contentInfo);
                data.putString("type", "edit");
                data.putInt("patient_id", patient_id);
                intent.putExtras(data);
                context.startActivityForResult(intent, MedicationSolutionEditActivity.edit_requestCode);
            }
        });
        holder.medication_name.setText(contentInfo.getName());
        // Cleared before refilling so a recycled row does not keep detail lines from its previous
        // solution.
        holder.multi_content_layout.removeAllViews();

        View item_view = null;
        TextView item_title;
        TextView item_content;
        String value;

        List<SolutionDetailItem> details = contentInfo.getDetails();

        if (details != null && details.size() > 0) {
            for (SolutionDetailItem info : details) {
                item_view = inflater.inflate(R.layout.solution_detail_item,
                        null);
                item_title = (TextView) item_view
                        .findViewById(R.id.item_title);
                item_content = (TextView) item_view
                        .findViewById(R.id.item_content);

                item_title.setText(info.getTitle());

                // Each detail reads value, space, suffix, with nulls as empty strings: value 2
                // with suffix "次" renders "2 次", a null value renders " 次", and a null suffix
                // renders "2 ".
                if (info.getValue() == null) {
                    value = "";
                } else {
                    value = info.getValue().toString();
                }
                item_content.setText(value + " "
                        + (info.getSurfix() == null ? "" : info.getSurfix()));

                holder.multi_content_layout.addView(item_view);
            }
        }

        return convertView;
    }

}
