/*
 * Shows doctors grouped by category in an expandable list, where each child row has a checkbox and
 * a recommendation reason field, and collects up to four selected doctors. The selection is held
 * in select_doctor, keyed by the doctor id as a string. Each child bind recomputes the item's
 * checked flag from this map, and the checkbox listener adds or removes entries. Reasons typed
 * into a row are written to the DoctorMemberInfo held in that row's checkbox tag, and
 * getSelect_doctor hands the map's values to the caller.
 */
package com.garlalin.doctor.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AssistActivity;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.bean.RecommendDoctorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AssistAdapter extends BaseExpandableListAdapter {
    private AssistActivity context;
    private LayoutInflater inflater;
    private List<RecommendDoctorInfo> group;
    /**
     * Keyed by String.valueOf(id), so two doctors with the same id, even in different groups,
     * share one entry and show as checked together.
     */
    private ConcurrentHashMap<String, DoctorMemberInfo> select_doctor;

    public AssistAdapter(AssistActivity c) {
        context = c;
        inflater = LayoutInflater.from(context);
        group = new ArrayList<RecommendDoctorInfo>();
        select_doctor = new ConcurrentHashMap<String, DoctorMemberInfo>();
    }

    public void setData(List<RecommendDoctorInfo> pgroups) {
        // An empty list is ignored, so the previous groups stay shown; a null argument throws.
        if (pgroups.size() > 0) {
            if (group != null) {
                group.clear();
                group.addAll(pgroups);
            } else {
                group = new ArrayList<RecommendDoctorInfo>();
                group.addAll(pgroups);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 根据已选择的医生同步勾选状态
     */
    private void setCheckedStatus() {
        // Walks every doctor and sets its checked flag from select_doctor, then refreshes. This is
        // the same rule getChildView applies to each child it binds.
        if (group != null && group.size() > 0) {
            for (RecommendDoctorInfo info : group) {
                if (info.getDoctors() != null && info.getDoctors().size() > 0) {
                    List<DoctorMemberInfo> doctors = info.getDoctors();
                    for (DoctorMemberInfo doctor : doctors) {
                        if (select_doctor.get(String.valueOf(doctor.getId())) != null) {
                            doctor.setChecked(true);
                        } else {
                            doctor.setChecked(false);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @return 返回已选择的医生
     */
    public ArrayList<DoctorMemberInfo> getSelect_doctor() {
        // Builds a new list of the map's values, in the map's iteration order rather than the
        // order of selection.
        ArrayList<DoctorMemberInfo> list = null;
        if (select_doctor != null) {
            list = new ArrayList<DoctorMemberInfo>();
            for (Map.Entry<String, DoctorMemberInfo> entry : select_doctor.entrySet()) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes every group's getDoctors returns a non-null list.
        return group.get(groupPosition).getDoctors().size();
    }

    @Override
    public RecommendDoctorInfo getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public DoctorMemberInfo getChild(int groupPosition, int childPosition) {
        return group.get(groupPosition).getDoctors().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; hasStableIds returns false, so the list does not rely on
        // them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RecommendDoctorInfo item = getGroup(groupPosition);
        GroupViewHolder group_holder = new GroupViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_group_list_item_layout, null);
            group_holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(group_holder);
        } else {
            group_holder = (GroupViewHolder) convertView.getTag();
        }
        group_holder.group_name.setText(item.getCategory());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DoctorMemberInfo item = getChild(groupPosition, childPosition);
        // The checked flag is recomputed from select_doctor on every bind, so the map is the
        // single source of the selection.
        if (select_doctor.get(String.valueOf(item.getId())) != null) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }
        ChildViewHolder holder = new ChildViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_list_select_item_layout, null);
            holder.doctor_name = (TextView) convertView.findViewById(R.id.doctor_name);
            holder.recommend_reason = (EditText) convertView.findViewById(R.id.recommend_reason);
            holder.doctor_check = (CheckBox) convertView.findViewById(R.id.doctor_check);

            final ChildViewHolder finalViewHolder = holder;
            holder.doctor_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DoctorMemberInfo info = (DoctorMemberInfo) finalViewHolder.doctor_check.getTag();
                    if (finalViewHolder.doctor_check.isChecked()) {
                        // With four doctors already in the map, ticking a fifth shows the toast
                        // and refreshes. The rebind finds no map entry for that doctor and clears
                        // its checkbox again.
                        if (select_doctor != null && select_doctor.size() > 3) {
                            Toast.makeText(context, "最多只能选择四位医生", Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        } else {
                            select_doctor.put(String.valueOf(info.getId()), info);
                            info.setChecked(true);
                        }
                    } else {
                        // Unticking removes the entry. The doctor's reason stays on the object but
                        // is no longer returned by getSelect_doctor.
                        select_doctor.remove(String.valueOf(info.getId()));
                        info.setChecked(false);
                    }
                    notifyDataSetChanged();
                }
            });

            // Registered once per inflated row and shared by whichever doctor is bound to it; it
            // finds that doctor through the checkbox tag.
            holder.recommend_reason.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Also fires when getView calls setText during a bind, which writes the shown
                    // reason back to the same item. The map entry is replaced only if the doctor
                    // is already selected.
                    DoctorMemberInfo info = (DoctorMemberInfo) finalViewHolder.doctor_check.getTag();
                    info.setReason(finalViewHolder.recommend_reason.getText().toString());
                    String key = String.valueOf(info.getId());
                    if (select_doctor.containsKey(key)) {
                        select_doctor.put(key, info);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The tag must be set before the setText on the next line. setText triggers
        // afterTextChanged, which writes the text into the tagged item, so in the other order a
        // recycled row would write the new doctor's reason into the doctor it showed before.
        holder.doctor_check.setTag(item);
        holder.recommend_reason.setText(null == item.getReason() ? "" : item.getReason());
        holder.doctor_name.setText(item.getName());
        // The reason field is visible only for checked doctors.
        if (item.isChecked()) {
            holder.doctor_check.setChecked(true);
            holder.recommend_reason.setVisibility(View.VISIBLE);
        } else {
            holder.doctor_check.setChecked(false);
            holder.recommend_reason.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class GroupViewHolder {
        public TextView group_name;
    }

    public class ChildViewHolder {
        public TextView doctor_name;
        public EditText recommend_reason;
        public CheckBox doctor_check;
    }
}
