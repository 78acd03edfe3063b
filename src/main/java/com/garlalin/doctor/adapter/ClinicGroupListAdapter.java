/*
 * Drives a two-level expandable list in which each group is a named ClinicGroupsListInfo whose
 * elements are ClinicGroupsInfo entries. Group rows show only the name. Child rows show an avatar,
 * a name and counts, and attach a click handler that opens a clinic page or a doctor's patient
 * page depending on the entry's type. setData swaps the group list and asks for a redraw, and a
 * concurrent map of selected doctors is kept alongside and read out as a list.
 */
package com.garlalin.doctor.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ClinicGroupActivity;
import com.garlalin.doctor.activity.OnlineClinicGroupPatientActivity;
import com.garlalin.doctor.bean.ClinicGroupsInfo;
import com.garlalin.doctor.bean.ClinicGroupsListInfo;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClinicGroupListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * Typed as ClinicGroupActivity rather than a plain context, because child rows call
	 * getCurrentActivity on it and start activities from it.
	 */
	private ClinicGroupActivity context;
	private List<ClinicGroupsListInfo> group;
	
	/**
	 * Selected doctors keyed by string; getSelect_doctor copies its values out.
	 */
	private ConcurrentHashMap<String, DoctorMemberInfo> select_doctor;
	
	/**
	 * Non-empty input replaces the current groups. An empty list keeps the previous groups and
	 * skips the redraw, and a null list throws because size is called first.
	 */
	public void setData(List<ClinicGroupsListInfo> pgroups) {
		if (pgroups.size() > 0) {
			if(group != null) {
				this.group.clear();
				this.group.addAll(pgroups);
			} else {
				this.group = new ArrayList<ClinicGroupsListInfo>();
				this.group.addAll(pgroups);
			}

			notifyDataSetChanged();
		}

	}
	
	/**
	 * Builds a new list of the map's values in the map's iteration order, so changing the result
	 * does not touch the selection. It returns null only if the map is null, which the constructor
	 * prevents.
	 */
	public ArrayList<DoctorMemberInfo> getSelect_doctor() {
		ArrayList<DoctorMemberInfo> select_member_list = null;
		if(select_doctor != null) {
			select_member_list = new ArrayList<DoctorMemberInfo>();
			for (Map.Entry<String, DoctorMemberInfo> entry : select_doctor.entrySet()) {
				select_member_list.add(entry.getValue());
			}
		}
		return select_member_list;
	}
	
	public ClinicGroupListAdapter(ClinicGroupActivity pcontext) {
		this.context = pcontext;

		inflater = LayoutInflater.from(this.context);

		group = new ArrayList<ClinicGroupsListInfo>();
		
		select_doctor = new ConcurrentHashMap<String, DoctorMemberInfo>();
	}

	@Override
	public int getGroupCount() {

		return group.size();

	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Child counts come from each group's element list, so that list must be non-null for
		// every group that is shown.
		return group.get(groupPosition).getElements().size();
	}

	@Override
	public ClinicGroupsListInfo getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public ClinicGroupsInfo getChild(int groupPosition, int childPosition) {
		return group.get(groupPosition).getElements().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds reports false, so the list cannot track rows by
		// id across data changes.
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

	public class GroupViewHolder {
		public TextView group_name;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final ClinicGroupsListInfo item = getGroup(groupPosition);
		// A fresh holder is made each call, but a recycled view's tagged holder replaces it, so
		// findViewById runs only on inflation.
		GroupViewHolder group_holder = new GroupViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.clinic_group_list_header_layout, null);
			group_holder.group_name = (TextView) convertView
					.findViewById(R.id.group_name);
			convertView.setTag(group_holder);
		} else {
			group_holder = (GroupViewHolder) convertView.getTag();
		}
		group_holder.group_name.setText(item.getName());
		return convertView;
	}

	public class ChildViewHolder {

		private CircularImage avatar;
		private LinearLayout clinic_group_item;
		private TextView name;
		private TextView other_name;
		private TextView doctors_count;
		private TextView patients_count;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ClinicGroupsInfo item = getChild(groupPosition, childPosition);
		ChildViewHolder holder = new ChildViewHolder();
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.clinic_groups_item_layout, null);
			holder.clinic_group_item = (LinearLayout) convertView
					.findViewById(R.id.clinic_group_item);
			holder.avatar = (CircularImage) convertView
					.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.other_name = (TextView) convertView
					.findViewById(R.id.other_name);
			holder.doctors_count = (TextView) convertView
					.findViewById(R.id.doctors_count);
			holder.patients_count = (TextView) convertView
					.findViewById(R.id.patients_count);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// These defaults and the resets below run before the type check because the row may be
		// recycled; otherwise a doctor row could keep a clinic's hospital text, doctor count or
		// click target. An entry with an empty or unknown type ends with no click handler, an
		// empty image URL and the square placeholder.
		String img_url = "";
		int default_img_res = R.drawable.no_img_square;
		holder.other_name.setText("");
		holder.doctors_count.setText("");
		holder.clinic_group_item.setOnClickListener(null);
		if (!StringUtils.isEmpty(item.getType())) {
			// Clinic entries show the hospital and the doctor count (3 doctors gives 医生3位) and use
			// the logo image. A click opens ClinicGroupActivity with the entry id under "id".
			if ("clinic".equals(item.getType())) {// 诊所
				holder.other_name.setText(item.getHospital());
				holder.doctors_count.setText("医生" + item.getDoctors_count()
						+ "位");
				img_url = item.getLogo_url();
				default_img_res = R.drawable.no_img_square;

				// item is final so the listener can capture it; the listener is tied to this entry
				// and replaced on the next bind of the row.
				holder.clinic_group_item.setOnClickListener(new View.OnClickListener() {
							@Override
						public void onClick(View v) {						
							Intent intent = new Intent(context,ClinicGroupActivity.class);
							intent.putExtra("id", item.getId());
							context.startActivity(intent);
						}
					});

			} else if ("doctor".equals(item.getType())) {// 医生
				// Doctor entries show the level instead and use the round user placeholder. A
				// click opens OnlineClinicGroupPatientActivity with the doctor's id and name.
				holder.other_name.setText(item.getLevel());
				holder.doctors_count.setText("");
				img_url = item.getAvatar_url();
				default_img_res = R.drawable.default_user_photo;
					
				holder.clinic_group_item
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										OnlineClinicGroupPatientActivity.class);
								intent.putExtra("doctor_id", item.getId());
								intent.putExtra("doctor_name", item.getName());
								context.startActivity(intent);
							}
						});

			}

		}
		// A new loader is built on each child bind from the activity's current activity and is not
		// shared across rows.
		ImageLoader imageLoader = new ImageLoader(this.context
				.getCurrentActivity());
		imageLoader.displayImage(holder.avatar, img_url, null,
				default_img_res);
		holder.name.setText(item.getName());

		// The patient count label applies to every type, including unknown ones.
		holder.patients_count.setText("患者" + item.getPatient_count() + "位");
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
