/*
 * Drives an expandable list of patient groups in a patient-picking screen, where patients can be
 * ticked one at a time or a whole group at once. The chosen patients live in a single map keyed by
 * the patient uid as a string. The checked flags on PatientInfo and on each group are derived from
 * that map by setCheckedStatus, which every tick passes through before the list refreshes. A
 * group's patients are read from PatientDBHelper the first time getChildrenCount or getChild asks
 * for them, then kept on the GroupExpandInfo. The activity supplies the user name for that lookup
 * and reads the final selection through getSelect_patient.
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
import com.garlalin.doctor.activity.ForwardingSelectPatientActivity;
import com.garlalin.doctor.bean.GroupExpandInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ForwardingAdapter extends BaseExpandableListAdapter {
	private ForwardingSelectPatientActivity context;
	private LayoutInflater inflater;
	private List<GroupExpandInfo> group;
	/**
	 * Because selection is keyed by uid, a patient listed in two groups becomes ticked in both
	 * when ticked in either.
	 */
	private ConcurrentHashMap<String,PatientInfo> select_patient;
	public ForwardingAdapter(ForwardingSelectPatientActivity activity){
		context = activity;
		inflater = LayoutInflater.from(context);
		group = new ArrayList<GroupExpandInfo>();
		select_patient = new ConcurrentHashMap<>();
	}

	/**
	 * Replaces the groups only when the new list is non-empty; an empty list keeps the current
	 * groups and skips the refresh. The argument must be non-null, because size is called on it.
	 */
	public void setData(List<GroupExpandInfo> pgroups) {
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
	 * Adds or removes every loaded patient of the group in the map, then recomputes all flags. A
	 * group whose patients are null or empty changes nothing in the map.
	 */
	private void setGroupChecked(GroupExpandInfo info, boolean checked) {
		if (info != null) {
			if (info.getPatients() != null && info.getPatients().size() > 0) {
				List<PatientInfo> patients = info.getPatients();
				if (checked) {
					for (PatientInfo patient : patients) {
						select_patient.put(String.valueOf(patient.getUid()),patient);
					}
				}else {
					for (PatientInfo patient : patients) {
						select_patient.remove(String.valueOf(patient.getUid()));
					}
				}
			}
		}
		setCheckedStatus();
	}

	/**
	 * Recomputes the flags from the map for every group with loaded patients. A patient is checked
	 * if its uid is in the map, and the group is checked only if all of its patients are; a group
	 * of 3 with 2 selected ends unchecked. Groups whose patients are null or empty keep their old
	 * group flag.
	 */
	private void setCheckedStatus(){
		if (group!=null&&group.size()>0) {
			for (GroupExpandInfo info : group) {
				if (info.getPatients() != null && info.getPatients().size() > 0) {
					List<PatientInfo> patients = info.getPatients();
					boolean checked = true;
					for (PatientInfo patient : patients) {
						if(select_patient.get(String.valueOf(patient.getUid()))!=null){
							patient.setChecked(true);
						}else{
							checked = false;
							patient.setChecked(false);
						}
					}
					info.getGroup().setChecked(checked);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live map itself, so any change the caller makes alters the adapter's selection.
	 */
	public ConcurrentHashMap<String,PatientInfo> getSelect_patient(){
		return select_patient;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Patients are loaded from the database on first use. The count comes from the loaded
		// list, so getChild never asks beyond it.
		if (group.get(groupPosition).getPatients()==null){
			List<PatientInfo> patients = PatientDBHelper.getPatients(context.getUser_name(), getGroup(groupPosition).getGroup().getPatient_ids(),context);
			group.get(groupPosition).setPatients(patients);
		}
		List<PatientInfo> loaded = group.get(groupPosition).getPatients();
		return loaded == null ? 0 : loaded.size();
	}

	@Override
	public GroupExpandInfo getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public PatientInfo getChild(int groupPosition, int childPosition) {
		// Uses the same lazy load as getChildrenCount, so either call may be the first to fill the
		// group.
		if (group.get(groupPosition).getPatients()==null){
            List<PatientInfo> patients = PatientDBHelper.getPatients(context.getUser_name(), getGroup(groupPosition).getGroup().getPatient_ids(),context);
			group.get(groupPosition).setPatients(patients);
		}
		return group.get(groupPosition).getPatients().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids; hasStableIds returns false, so the list does not rely on them
		// across data changes.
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

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupExpandInfo item = getGroup(groupPosition);
		// A new holder is built on every call, but it is replaced by the tagged holder when a view
		// is recycled.
		GroupViewHolder group_holder = new GroupViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mass_group_list_item_layout, null);
			group_holder.arrow_status = (ImageView) convertView.findViewById(R.id.arrow_status);
			group_holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
			group_holder.group_check = (CheckBox) convertView.findViewById(R.id.group_check);
            // The click reads the group from the check box tag instead of capturing item, because
            // the view is reused for other groups and the tag is set again on each bind below.
            final GroupViewHolder finalViewHolder = group_holder;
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
			group_holder.arrow_status.setImageResource(R.drawable.arrow_down);
		} else {
			group_holder.arrow_status
					.setImageResource(R.drawable.arrow_right);
		}
		// A group's patients stay null until its child count or a child is requested, so a group
		// that is not yet loaded reads "(0位患者)" (0 patients).
		if (item.getPatients()!=null&&item.getPatients().size()>0) {
			group_holder.group_name.setText(item.getGroup()
					.getName()+"("+item.getPatients().size()+"位患者)");
		}else {
			group_holder.group_name.setText(item.getGroup()
					.getName()+"(0位患者)");
		}
		// The group is re-tagged on each bind so the single listener created at inflation acts on
		// the group currently shown.
		group_holder.group_check.setTag(item);
		if (item.getGroup().isChecked()) {
			group_holder.group_check.setChecked(true);
		}else{
			group_holder.group_check.setChecked(false);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The checked flag is synced from the map before binding, so the box follows the map even
		// if the flag was stale.
		PatientInfo item = getChild(groupPosition, childPosition);
		if (select_patient.get(String.valueOf(item.getUid()))!=null) {
			item.setChecked(true);
		}else {
			item.setChecked(false);
		}
		ChildViewHolder holder = new ChildViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.patient_list_select_item_layout, null);
			holder.patient_portrait = (CircularImage) convertView.findViewById(R.id.patient_portrait);
			holder.patient_name = (TextView) convertView.findViewById(R.id.patient_name);
			holder.new_patient_status = (TextView) convertView.findViewById(R.id.new_patient_status);
			holder.case_status = (TextView) convertView.findViewById(R.id.case_status);
			holder.glucose_status = (TextView) convertView.findViewById(R.id.glucose_status);
			holder.pressure_status = (TextView) convertView.findViewById(R.id.pressure_status);
			holder.record_status = (TextView) convertView.findViewById(R.id.record_status);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.patient_check = (CheckBox) convertView.findViewById(R.id.patient_check);
			//选择患者
			final ChildViewHolder finalViewHolder = holder;
			// Reads the patient from the box's tag and updates the map from the box's new state.
			// setCheckedStatus then recomputes the group box, so ticking a group's last unticked
			// patient also ticks the group.
			holder.patient_check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PatientInfo info = (PatientInfo) finalViewHolder.patient_check.getTag();
					if (finalViewHolder.patient_check.isChecked()) {
						select_patient.put(String.valueOf(info.getUid()),info);
					}else {
						select_patient.remove(String.valueOf(info.getUid()));
					}
					setCheckedStatus();
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// A new ImageLoader is created for each child bind, with the default user photo as the
		// fallback image.
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(holder.patient_portrait, item.getAvatar_url(), null, R.drawable.default_user_photo);
		holder.patient_name.setText(item.getName());
		holder.comment.setText(item.getComment());
        // All five badges are hidden first so that a recycled row shows only the current patient's
        // badges.
        holder.new_patient_status.setVisibility(View.GONE);
		holder.case_status.setVisibility(View.GONE);
		holder.glucose_status.setVisibility(View.GONE);
		holder.pressure_status.setVisibility(View.GONE);
		holder.record_status.setVisibility(View.GONE);
		// status_types is a comma-separated list in which each known token shows its badge and
		// unknown tokens are ignored; "new_status,glucose_status" shows the new-patient and
		// glucose badges.
		String status_types = item.getStatus_types();
		if (status_types!=null) {
			String[] s = status_types.split(",");
			if (s!=null&&s.length>0) {
				for (String _s:Arrays.asList(status_types.split(","))) {
					if("new_status".equals(_s)){
                        holder.new_patient_status.setVisibility(View.VISIBLE);
					}else if("case_status".equals(_s)){
						holder.case_status.setVisibility(View.VISIBLE);
					}else if("glucose_status".equals(_s)){
						holder.glucose_status.setVisibility(View.VISIBLE);
					}else if("pressure_status".equals(_s)){
						holder.pressure_status.setVisibility(View.VISIBLE);
					}else if("record_status".equals(_s)){
						holder.record_status.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// The tag must hold the current patient, since the click listener reads the patient from
		// it instead of from item.
		holder.patient_check.setTag(item);
		if (item.isChecked()) {
			holder.patient_check.setChecked(true);
		}else {
			holder.patient_check.setChecked(false);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts clicks on the row itself, not only on its check box.
		return true;
	}

	public class GroupViewHolder{
		private ImageView arrow_status;
		public TextView group_name;
		public CheckBox group_check;
	}
	public class ChildViewHolder{
		public CircularImage patient_portrait;//患者头像
		public TextView patient_name;//患者名字
		public TextView new_patient_status;//新患者
		public TextView case_status;//预警状态
		public TextView glucose_status;//血糖状态
		public TextView pressure_status;//血压状态
		public TextView record_status;//主诉
		public TextView comment;//备注
		public CheckBox patient_check;//选择
	}
}
