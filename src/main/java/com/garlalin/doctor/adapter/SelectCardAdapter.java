/*
 * Feeds an expandable list of recommendation categories and their doctors, letting the user tick
 * doctors and type a reason for each ticked one. The select_doctor map, keyed by the doctor id as
 * a string, decides what is ticked: getChildView copies membership into each doctor's checked flag
 * before binding, the checkbox listener adds or removes entries, and getSelect_doctor copies the
 * values out. Each child row's checkbox tag holds the doctor currently bound to it, so the
 * listeners attached once per inflated row act on whichever doctor the recycled row now shows.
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
import com.garlalin.doctor.activity.SelectCardActivity;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.bean.RecommendDoctorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Expandable list where groups are recommendation categories and children are their doctors. The
 * selection lives in select_doctor and is limited to four doctors.
 */
public class SelectCardAdapter extends BaseExpandableListAdapter {

    private SelectCardActivity context;
    private List<RecommendDoctorInfo> group;
    /**
     * Keyed by String.valueOf(id), so a doctor listed under two categories shares one entry and
     * shows as ticked in both.
     */
    private ConcurrentHashMap<String,DoctorMemberInfo> select_doctor;
    private LayoutInflater inflater;

    public SelectCardAdapter(SelectCardActivity c){
        context = c;
        inflater = LayoutInflater.from(context);
        group = new ArrayList<RecommendDoctorInfo>();
        select_doctor = new ConcurrentHashMap<String, DoctorMemberInfo>();
    }

    public void setData(List<RecommendDoctorInfo> pgroups){
        // An empty list leaves the previous groups in place with no notify; a null list throws at
        // size().
        if(pgroups.size() >0){
            if(group!=null){
                group.clear();
                group.addAll(pgroups);
            }else{
                group = new ArrayList<RecommendDoctorInfo>();
                group.addAll(pgroups);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Brings every doctor's checked flag in line with the map and then redraws; getChildView does
     * the same check for each row it binds.
     */
    private void setCheckedStatus(){
        if(group!=null&&group.size()>0){
            for (RecommendDoctorInfo info:group ) {
                if(info.getDoctors()!=null&&info.getDoctors().size()>0){
                    List<DoctorMemberInfo> doctors = info.getDoctors();
                    for (DoctorMemberInfo doctor:doctors){
                        if(select_doctor.get(String.valueOf(doctor.getId())) != null){
                            doctor.setChecked(true);
                        }else{
                            doctor.setChecked(false);
                        }
                    }
                }
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Builds a new list on each call in the map's iteration order, which for ConcurrentHashMap
     * need not match the order doctors were ticked; the map is created in the constructor, so a
     * list is returned.
     */
    public ArrayList<DoctorMemberInfo> getSelect_doctor(){
        ArrayList<DoctorMemberInfo> selects = null;
        if(select_doctor != null){
            selects = new ArrayList<DoctorMemberInfo>();
            for(Map.Entry<String,DoctorMemberInfo> entry_item :select_doctor.entrySet()){
                selects.add(entry_item.getValue());
            }

        }
        return selects;
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes getDoctors() is non-null here, whereas setCheckedStatus checks for null.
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
        // Child ids are only unique within one group, which fits hasStableIds returning false.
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
        final RecommendDoctorInfo item = getGroup(groupPosition);
        GroupViewHolder group_holder = new GroupViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.card_group_list_item_layout, null);
            group_holder.group_name=(TextView)convertView.findViewById(R.id.group_name);
            convertView.setTag(group_holder);
        } else {
            group_holder=(GroupViewHolder)convertView.getTag();
        }

        group_holder.group_name.setText(item.getCategory());
        return convertView;
    }

    public class ChildViewHolder  {
        public EditText recommend_reason;
        public TextView doctor_name;
        public CheckBox doctor_check;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final DoctorMemberInfo item = getChild(groupPosition, childPosition);
        // Deriving the flag from the map on every bind keeps the row in step with the selection
        // even if the bean's flag was changed elsewhere.
        if(select_doctor.get(String.valueOf(item.getId())) != null){
            item.setChecked(true);
        }else{
            item.setChecked(false);
        }
        final ChildViewHolder finalViewHolder;
        ChildViewHolder holder = new ChildViewHolder();
        if (null == convertView) {
            convertView = inflater.inflate(
                    R.layout.card_list_select_item_layout, null);
            holder.doctor_name = (TextView) convertView
                    .findViewById(R.id.doctor_name);
            holder.recommend_reason = (EditText) convertView
                    .findViewById(R.id.recommend_reason);
            holder.doctor_check = (CheckBox) convertView
                    .findViewById(R.id.doctor_check);
            // Both listeners close over this holder and read the doctor from the checkbox tag when
            // the event fires, not from item, because the row is later rebound to other doctors.
            finalViewHolder = holder;
            holder.doctor_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DoctorMemberInfo info = (DoctorMemberInfo) finalViewHolder.doctor_check.getTag();
                    if (finalViewHolder.doctor_check.isChecked()) {
                        //最多能选四个，给出提示
                        if (select_doctor != null && select_doctor.size() > 3) {
                            Toast.makeText(context, "最多只能选择四位医生", Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        } else {
                            select_doctor.put(String.valueOf(info.getId()), info);
                            info.setChecked(true);
                        }
                    } else {
                        select_doctor.remove(String.valueOf(info.getId()));
                        info.setChecked(false);
                    }
                    // The redraw also shows or hides the reason field to match the new state.
                    notifyDataSetChanged();
                }
            });
            holder.recommend_reason.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This also fires when getChildView calls setText on a rebind, writing the
                    // displayed text back into the tagged doctor.
                    DoctorMemberInfo info = (DoctorMemberInfo)finalViewHolder.doctor_check.getTag();
                    info.setReason(finalViewHolder.recommend_reason.getText().toString());
                }
            });
            convertView.setTag(holder);
        }else{
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The tag must be set before the setText below: the text watcher writes into the tagged
        // doctor, so the opposite order would copy this doctor's reason into the doctor the row
        // showed before.
        holder.doctor_check.setTag(item);
        // A null reason is shown as empty, and through the watcher the doctor's reason then
        // becomes "".
        holder.recommend_reason.setText(item.getReason()==null?"":item.getReason());
        holder.doctor_name.setText(item.getName());
        // The reason field is visible only while the doctor is ticked.
        if(item.isChecked()){
            holder.doctor_check.setChecked(true);
            holder.recommend_reason.setVisibility(View.VISIBLE);
        }else{
            holder.doctor_check.setChecked(false);
            holder.recommend_reason.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
