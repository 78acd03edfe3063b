/*
 * Drives a two-level list where each group row holds a set of patients and each child row is one
 * patient, both with checkboxes for picking patients. A group's patients are read from
 * PatientDBHelper the first time that group's children are asked for, then cached on its
 * GroupExpandInfo. Both group and patient taps write to the shared select_patient map, keyed by
 * the patient uid as a string. setCheckedStatus then rebuilds every loaded patient's and group's
 * checked flag from that map, redraws, and reports the selection size to the hosting
 * MassSelectPatientActivity.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.MassSelectPatientActivity;
import com.garlalin.doctor.bean.GroupExpandInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MassAdapter extends BaseExpandableListAdapter {

    // 定义Context
    private MassSelectPatientActivity context;

    // 定义LayoutInflater对象
    private LayoutInflater inflater;

    // 分组信息
    private List<GroupExpandInfo> group;

    // 已选择的用户
    private ConcurrentHashMap<String, PatientInfo> select_patient;

    /**
     * 初始化适配器类
     */
    public MassAdapter(MassSelectPatientActivity c) {
        // The collections start empty, so getGroupCount returns 0 until setData supplies groups.
        context = c;
        inflater = LayoutInflater.from(context);
        group = new ArrayList<GroupExpandInfo>();
        select_patient = new ConcurrentHashMap<String, PatientInfo>();
    }

    /**
     * 设置分组数据
     */
    public void setData(List<GroupExpandInfo> pgroups) {
        // An empty list is ignored: the groups already shown stay and no redraw happens. Otherwise
        // the elements are copied into the adapter's own list, so later adds or removes on pgroups
        // do not reach the adapter.
        if (pgroups.size() > 0) {
            if (group != null) {
                group.clear();
                group.addAll(pgroups);
            } else {
                group = new ArrayList<GroupExpandInfo>();
                group.addAll(pgroups);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 设置组是否选择
     */
    private void setGroupChecked(GroupExpandInfo info, boolean checked) {
        // A group whose patients are null or empty changes nothing in the map, but
        // setCheckedStatus still runs, so a tapped box on such a group is redrawn from the group's
        // unchanged flag.
        if (info != null && info.getPatients() != null && info.getPatients().size() > 0) {
            List<PatientInfo> patients = info.getPatients();

            // Because keys are uids, a patient who sits in two groups is stored once. Checking
            // group A also marks that patient inside group B, and unchecking A drops them from B's
            // selection too.
            if (checked) {
                for (PatientInfo patient : patients) {
                    select_patient.put(String.valueOf(patient.getUid()), patient);
                }
            } else {
                for (PatientInfo patient : patients) {
                    select_patient.remove(String.valueOf(patient.getUid()));
                }
            }

        }
        setCheckedStatus();
    }

    /**
     * 设置患者与组的选择状态
     */
    private void setCheckedStatus() {
        // Recomputes each loaded group from the map. A patient is checked when its uid is a key,
        // and the group is checked only if all its patients are. Example: a group with uids 1, 2
        // and 5 and a map holding 1 and 5 ends with two patients checked and the group unchecked.
        // Groups with a null or empty patient list are skipped and keep their previous flag.
        if (group != null && group.size() > 0) {
            // 循环所有的组
            for (GroupExpandInfo info : group) {
                if (info.getPatients() != null && info.getPatients().size() > 0) {
                    List<PatientInfo> patients = info.getPatients();

                    boolean checked = true;
                    for (PatientInfo patient : patients) {

                        if (select_patient.get(String.valueOf(patient.getUid())) != null) {
                            patient.setChecked(true);
                        } else {
                            checked = false;
                            patient.setChecked(false);
                        }
                    }

                    info.getGroup().setChecked(checked);
                }
            }
        }
        // Redraws, then passes the number of distinct selected uids to the activity, e.g. 4 right
        // after checking a group of 4 when nothing else was selected.
        notifyDataSetChanged();
        context.setPatientsNum(select_patient.size());
    }

    /**
     * 获取已选择的用户
     */
    public ConcurrentHashMap<String, PatientInfo> getSelect_patient() {
        // Returns the adapter's own map, not a copy, so entries put or removed through it reach
        // the checkboxes only at the next setCheckedStatus call or child rebind.
        return select_patient;
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // On first request, loads the group's patients from the activity's user name and the
        // group's patient id list, and stores them on the group so later calls and getChild reuse
        // them. If the helper returns null, nothing is cached and the next call queries again.
        if (group.get(groupPosition).getPatients() == null) {
            List<PatientInfo> patients = PatientDBHelper.getPatients(
                    context.getUser_name(), getGroup(groupPosition).getGroup()
                            .getPatient_ids(), context);
            group.get(groupPosition).setPatients(patients);
        }

        // The count comes from the loaded list, which is the same list getChild indexes.
        List<PatientInfo> loaded = group.get(groupPosition).getPatients();
        // A null result counts as zero children.
        return loaded == null ? 0 : loaded.size();
    }

    @Override
    public GroupExpandInfo getGroup(int groupPosition) {

        return group.get(groupPosition);
    }

    @Override
    public PatientInfo getChild(int groupPosition, int childPosition) {

        // Same lazy load as getChildrenCount, so a child can be fetched even if its group's count
        // was never asked for.
        if (group.get(groupPosition).getPatients() == null) {
            List<PatientInfo> patients = PatientDBHelper.getPatients(
                    context.getUser_name(), getGroup(groupPosition).getGroup()
                            .getPatient_ids(), context);
            group.get(groupPosition).setPatients(patients);
        }

        return group.get(groupPosition).getPatients().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Group and child ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    // 获取组视图
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        GroupExpandInfo item = getGroup(groupPosition);

        GroupViewHolder group_holder = new GroupViewHolder();

        if (convertView == null) {

            convertView = inflater.inflate(
                    R.layout.mass_group_list_item_layout, null);

            group_holder.arrow_status = (ImageView) convertView.findViewById(R.id.arrow_status);
            group_holder.group_name = (TextView) convertView
                    .findViewById(R.id.group_name);
            group_holder.group_check = (CheckBox) convertView.findViewById(R.id.group_check);
            final GroupViewHolder finalViewHolder = group_holder;
            // The listener is attached once per inflated row and reads the group from the checkbox
            // tag, which each bind resets, so a recycled row acts on the group it currently shows.
            // OnClickListener fires only on user taps, not on the setChecked calls below.
            group_holder.group_check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GroupExpandInfo info = (GroupExpandInfo) finalViewHolder.group_check.getTag();

                    setGroupChecked(info, finalViewHolder.group_check.isChecked());
                }
            });

            convertView.setTag(group_holder);

        } else {

            group_holder = (GroupViewHolder) convertView.getTag();
        }

        if (isExpanded) {
            group_holder.arrow_status
                    .setImageResource(R.drawable.arrow_blue_up);
        } else {
            group_holder.arrow_status
                    .setImageResource(R.drawable.arrow_blue_down);
        }

        // Until a group's patients are loaded, its title shows (0位患者).
        if(item.getPatients() != null && item.getPatients().size() > 0){
            group_holder.group_name.setText(item
                    .getGroup().getName() + "(" + item.getPatients().size() + "位患者)");
        }else{
            group_holder.group_name.setText(item
                    .getGroup().getName() + "(0位患者)");
        }

        // The tag is set before the state so the click listener reads the group of this bind.
        group_holder.group_check.setTag(item);
        if (item.getGroup().isChecked()) {
            group_holder.group_check.setChecked(true);
        } else {
            group_holder.group_check.setChecked(false);
        }

        return convertView;
    }

    // 获取子项视图
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        PatientInfo item = getChild(groupPosition, childPosition);

        // The flag is synced from the map on every bind, so a selection made through another group
        // holding the same uid shows up here.
        if (select_patient.get(String.valueOf(item.getUid())) != null) {
            item.setChecked(true);
        } else {
            item.setChecked(false);
        }

        ChildViewHolder holder = new ChildViewHolder();

        if (convertView == null) {

            convertView = inflater.inflate(
                    R.layout.patient_list_select_item_layout, null);
            holder.patient_portrait = (CircularImage) convertView
                    .findViewById(R.id.patient_portrait);
            holder.patient_name = (TextView) convertView
                    .findViewById(R.id.patient_name);
            holder.new_patient_status = (TextView) convertView
                    .findViewById(R.id.new_patient_status);
            holder.case_status = (TextView) convertView
                    .findViewById(R.id.case_status);
            holder.glucose_status = (TextView) convertView
                    .findViewById(R.id.glucose_status);
            holder.pressure_status = (TextView) convertView
                    .findViewById(R.id.pressure_status);
            holder.record_status = (TextView) convertView
                    .findViewById(R.id.record_status);
            holder.comment = (TextView) convertView
                    .findViewById(R.id.comment);
            holder.patient_check = (CheckBox) convertView.findViewById(R.id.patient_check);
            final ChildViewHolder finalViewHolder = holder;
            // Toggling one patient adds or removes only that uid. setCheckedStatus then rechecks
            // every group, so the group box turns on once its last unchecked patient is picked.
            holder.patient_check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PatientInfo info = (PatientInfo) finalViewHolder.patient_check.getTag();
                    if (finalViewHolder.patient_check.isChecked()) {
                        select_patient.put(String.valueOf(info.getUid()), info);
                    } else {
                        select_patient.remove(String.valueOf(info.getUid()));
                    }

                    setCheckedStatus();
                }
            });

            convertView.setTag(holder);

        } else {

            holder = (ChildViewHolder) convertView.getTag();

        }

        // 创建通用图片加载器
        ImageLoader imageLoader = new ImageLoader(context);

        // 加载头像
        imageLoader.displayImage(holder.patient_portrait, item.getAvatar_url(),
                null, R.drawable.default_user_photo);

        holder.patient_name.setText(item.getName());
        holder.comment.setText(item.getComment());

        // All five badges are hidden first because a recycled row may still show badges from the
        // patient it held before.
        holder.new_patient_status.setVisibility(View.GONE);
        holder.case_status.setVisibility(View.GONE);
        holder.glucose_status.setVisibility(View.GONE);
        holder.pressure_status.setVisibility(View.GONE);
        holder.record_status.setVisibility(View.GONE);

        String status_types = item.getStatus_types();

        // status_types is a comma-separated list. Each token that exactly matches one of the five
        // names reveals its badge, and any other token is ignored. Example:
        // "new_status,glucose_status" shows two badges, while " case_status" with a leading space
        // matches nothing.
        if (status_types != null) {

            String[] parts = status_types.split(",");
            if (parts != null && parts.length > 0) {
                for (String s : Arrays
                        .asList(status_types.split(","))) {
                    if ("new_status".equals(s)) {
                        holder.new_patient_status.setVisibility(View.VISIBLE);
                        continue;
                    } else if ("case_status".equals(s)) {
                        holder.case_status.setVisibility(View.VISIBLE);
                        continue;
                    } else if ("glucose_status".equals(s)) {
                        holder.glucose_status.setVisibility(View.VISIBLE);
                        continue;
                    } else if ("pressure_status".equals(s)) {
                        holder.pressure_status.setVisibility(View.VISIBLE);
                        continue;
                    } else if ("record_status".equals(s)) {
                        holder.record_status.setVisibility(View.VISIBLE);
                        continue;
                    }
                }
            }
        }

        // As with groups, the tag is set before the state so the click listener acts on this row's
        // patient.
        holder.patient_check.setTag(item);
        if (item.isChecked()) {
            holder.patient_check.setChecked(true);
        } else {
            holder.patient_check.setChecked(false);
        }


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    /**
     * 子项viewholder模板
     */
    public class ChildViewHolder {
        public CircularImage patient_portrait;
        public TextView patient_name;
        public TextView new_patient_status;
        public TextView case_status;
        public TextView glucose_status;
        public TextView pressure_status;
        public TextView record_status;
        public TextView comment;
        public CheckBox patient_check;
    }

    /**
     * group viewholder模板
     */
    public class GroupViewHolder {
        private ImageView arrow_status;
        public TextView group_name;
        public CheckBox group_check;
    }

}
