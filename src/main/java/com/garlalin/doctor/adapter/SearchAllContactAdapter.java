/*
 * Backs a two-level list of contact search results, with one group per SearchContact category and
 * one child per DoctorDetail it holds. A group whose total is above three gets one extra trailing
 * child, a view-more row instead of a contact. getChildrenCount adds that row, getChildType finds
 * it by comparing the count with the item list size, and getChildView inflates the layout that
 * matches. Group headers and child rows are built fresh on every call, and getType maps category
 * keys to display labels.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.bean.SearchContact;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class SearchAllContactAdapter extends BaseExpandableListAdapter {

    private Activity context;
    /**
     * Replaced as a whole by setData; a null argument leaves it empty.
     */
    private List<SearchContact> contacts;

    private LayoutInflater inflater;
    private ImageLoader loader;
    /**
     * View type of the trailing view-more child. The category types below are 1 to 3, so a
     * getChildTypeCount of 4 covers 0 through 3.
     */
    public static final int ChildLastType = 0;

    private int doctor_name = 1;
    private int clinic_name = 2;
    private int doctor_hospital = 3;

    public SearchAllContactAdapter(Activity activity) {
        this.context = activity;
        contacts = new ArrayList<SearchContact>();
        inflater = LayoutInflater.from(activity);
        loader = new ImageLoader(activity);

    }

    public void setData(List<SearchContact> data) {
        contacts.clear();
        if (data != null) {
            contacts.addAll(data);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return contacts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: a total of 10 with 3 loaded items gives 4 children, the fourth being the
        // view-more row; a total of 3 gives just the items. The group's item list must be
        // non-null.
        return contacts.get(groupPosition).getTotal() > 3 ? contacts
                .get(groupPosition).getItems().size() + 1 : contacts
                .get(groupPosition).getItems().size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return contacts.get(groupPosition).getType();
    }

    /**
     * Maps the three category keys to display labels and returns any other key unchanged; type
     * must be non-null.
     */
    public String getType(String type) {
        if (type.equals("doctor_name")) {
            type = "医生";
        } else if (type.equals("clinic_name")) {
            type = "云诊所";
        } else if (type.equals("doctor_hospital")) {
            type = "医院";
        }
        return type;
    }

    @Override
    public DoctorDetail getChild(int groupPosition, int childPosition) {
        // Valid only for indexes below the item list size. The view-more row never reaches this
        // call, because getChildView handles it first.
        return contacts.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Ignores convertView and builds a new padded header on every call.
        TextView tv = new TextView(context);
        tv.setPadding(DPIUtils.dip2px(10), DPIUtils.dip2px(10),
                DPIUtils.dip2px(10), DPIUtils.dip2px(5));
        tv.setText(getType(getGroup(groupPosition)));
        tv.setTextColor(context.getResources().getColor(R.color.item_text_color));
        tv.setTextSize(16);
        tv.setBackgroundColor(context.getResources().getColor(R.color.background_color));
        return tv;
    }

    /**
     * An unknown key falls back to the doctor_name type, so this method never returns
     * ChildLastType.
     */
    public int getIntType(String type) {
        if (type.equals("doctor_name")) {
            return doctor_name;
        } else if (type.equals("clinic_name")) {
            return clinic_name;
        } else if (type.equals("doctor_hospital")) {
            return doctor_hospital;
        }
        return doctor_name;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Both conditions are needed: the extra row exists only when the count is above the item
        // count, and even then only the final position is that row.
        if (getChildrenCount(groupPosition) > contacts.get(groupPosition)
                .getItems().size()
                && childPosition == getChildrenCount(groupPosition) - 1) {

            return ChildLastType;
        } else {
            return getIntType(getGroup(groupPosition));
        }
    }

    @Override
    public int getChildTypeCount() {
        return 4;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        int type = getChildType(groupPosition, childPosition);
        View view;
        if (type == ChildLastType) {
            // Inflated on every call; its label joins the view_more string with the group's
            // display label.
            view = inflater.inflate(R.layout.search_first_last, null);
            TextView load_more = (TextView) view.findViewById(R.id.load_more);
            load_more.setText(context.getResources().getString(R.string.view_more)
                    + getType(getGroup(groupPosition)));
        } else {
            view = GenerateChildTagViewView(groupPosition, childPosition,
                    convertView);
        }
        return view;
    }

    public View GenerateChildTagViewView(int groupPosition, int childPosition,
                                         View convertView) {
        final DoctorDetail item = this.getChild(groupPosition, childPosition);
        ViewHolder holder = null;
        // a fresh row is always inflated; the recycled view is not reused
        if (true) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.item_listview_search_contact, null);
            holder.avatar = (CircularImage) convertView
                    .findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.job_title = (TextView) convertView
                    .findViewById(R.id.job_title);
            holder.hospital = (TextView) convertView
                    .findViewById(R.id.hospital);
            holder.department = (TextView) convertView
                    .findViewById(R.id.department);
            holder.checkbox = (CheckBox) convertView
                    .findViewById(R.id.checkbox);
            // Hidden in every row, while the listener below is still attached each time a row is
            // built.
            holder.checkbox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        loader.displayImage(holder.avatar, item.getAvatar_url(),
                null, R.drawable.default_user_photo);
        // Name and hospital go through setStytle with the <em> markers and hint_text_color; level
        // and department are plain text, empty when null.
        holder.name.setText(StringUtils.setStytle(context,
                item.getName(), R.color.hint_text_color, "<em>", "</em>"));
        holder.hospital.setText(StringUtils.setStytle(context,
                item.getHospital(), R.color.hint_text_color, "<em>", "</em>"));
        holder.job_title.setText(item.getLevel() == null ? ""
                : item.getLevel());
        holder.department.setText(item.getDepartment() == null ? ""
                : item.getDepartment());
        // A click only stores the contact's easemob_account and avatar URL as the activity's OK
        // result; it does not finish the activity.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("selected_contact", item.getEasemob_account());
                intent.putExtra("selected_avatar", item.getAvatar_url());
                context.setResult(Activity.RESULT_OK, intent);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Child views of one contact row, looked up once for each inflation.
     */
    class ViewHolder {
        CircularImage avatar;
        TextView name;
        TextView job_title;
        TextView hospital;
        TextView department;
        CheckBox checkbox;
    }
}
