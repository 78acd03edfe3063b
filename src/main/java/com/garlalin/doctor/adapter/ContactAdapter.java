/*
 * Shows the doctor's patients as list rows. Each row has an avatar, a name, a comment and up to
 * four status tags built from a comma-separated key string. The list in data is replaced by
 * setData and extended by addData, and updateItem refreshes a single row from the local patient
 * database. getView renders each row by position, and getName turns the status keys into fixed
 * labels. The activity used for inflating, image loading and the database lookup comes from the
 * ActivityHandlerInterface given to the constructor.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PatientInfo> data;
    /**
     * Supplies the current activity and the user name; both are read fresh at each use rather than
     * stored.
     */
    ActivityHandlerInterface ahi;
    public ContactAdapter(ActivityHandlerInterface handler) {
        ahi = handler;
        inflater = LayoutInflater.from(ahi.getCurrentActivity());
        data = new ArrayList<PatientInfo>();
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Clamps the position into range instead of failing. With 3 items, position 5 returns item 2
     * and position -1 returns item 0; only an empty list returns null.
     */
    public PatientInfo getItem(int position) {
        PatientInfo pi = null;
        if (data.size() > 0) {
            if(position >= data.size()){
                position = data.size() -1;
            }else if(position < 0){
                position = 0;
            }
            pi = data.get(position);
        }
        return pi;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends and notifies only when new_data has items. Null or empty input changes nothing and
     * sends no notification, unlike setData, which always notifies.
     */
    public void addData(List<PatientInfo> new_data) {
        if (data == null)
            data = new ArrayList<PatientInfo>();
        if (new_data != null && new_data.size() > 0) {
            data.addAll(new_data);
            notifyDataSetChanged();
        }
    }

    public void setData(List<PatientInfo> new_data) {
        if (data == null)
            data = new ArrayList<PatientInfo>();
        else
            data.clear();
        if (new_data != null && new_data.size() > 0)
            data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<PatientInfo> getData() {
        return data;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Unlike getItem, this does not clamp the position, so it relies on the list view passing
        // an index below getCount.
        PatientInfo item = data.get(position);
        // A holder is allocated on every call. It is only filled when a new row is inflated, and
        // is thrown away when the recycled view's tag is used instead.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.item_list_patients, null);
            viewHolder.patient_portrait = (CircularImage) convertView.findViewById(R.id.icon_patient);
            viewHolder.patient_name = (TextView) convertView.findViewById(R.id.patientName);
            viewHolder.text_1_status = (TextView) convertView.findViewById(R.id.text_1_status);
            viewHolder.text_2_status = (TextView) convertView.findViewById(R.id.text_2_status);
            viewHolder.text_3_status = (TextView) convertView.findViewById(R.id.text_3_status);
            viewHolder.text_4_status = (TextView) convertView.findViewById(R.id.text_4_status);
            viewHolder.text_more_status = (TextView) convertView.findViewById(R.id.text_more_status);
            viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // A new ImageLoader is built for each row bind.
        ImageLoader imageLoader = new ImageLoader(ahi.getCurrentActivity());
        imageLoader.displayImage(viewHolder.patient_portrait,item.getAvatar_url(), null, R.drawable.default_user_photo);
        viewHolder.patient_name.setText(item.getName());
        viewHolder.comment.setText(item.getComment());

        // All five tag views are hidden first, so a recycled row does not keep the previous
        // patient's tags; only the ones needed are shown again below.
        viewHolder.text_1_status.setVisibility(View.GONE);
        viewHolder.text_2_status.setVisibility(View.GONE);
        viewHolder.text_3_status.setVisibility(View.GONE);
        viewHolder.text_4_status.setVisibility(View.GONE);
        viewHolder.text_more_status.setVisibility(View.GONE);


        String status_types = item.getStatus_types();
        if(status_types != null){
            String[] strings = status_types.split(",");
            // Splitting an empty status_types string gives a single empty element, which is
            // treated as having no status.
            if(strings != null && strings.length == 1 && "".equals(strings[0])){
                // no status to show
            }else if(strings != null && strings.length > 0){

                // getName returns one label per known key; unknown keys are skipped.
                List<String> status = getName(Arrays.asList(status_types.split(",")));

                // The count is of mapped labels, not raw keys. For example,
                // "new_status,foo,case_status" gives two labels, because foo has no mapping, and
                // fills text_1 and text_2. A size of 0 matches no case and leaves every tag
                // hidden.
                if(status.size() <= 4){
                    if(status.size() == 1){
                        viewHolder.text_1_status.setVisibility(View.VISIBLE);
                        viewHolder.text_1_status.setText(status.get(0));
                    }else if(status.size() == 2){
                        viewHolder.text_1_status.setVisibility(View.VISIBLE);
                        viewHolder.text_1_status.setText(status.get(0));
                        viewHolder.text_2_status.setVisibility(View.VISIBLE);
                        viewHolder.text_2_status.setText(status.get(1));
                    }else if(status.size() == 3){
                        viewHolder.text_1_status.setVisibility(View.VISIBLE);
                        viewHolder.text_1_status.setText(status.get(0));
                        viewHolder.text_2_status.setVisibility(View.VISIBLE);
                        viewHolder.text_2_status.setText(status.get(1));
                        viewHolder.text_3_status.setVisibility(View.VISIBLE);
                        viewHolder.text_3_status.setText(status.get(2));
                    }else if(status.size() == 4){
                        viewHolder.text_1_status.setVisibility(View.VISIBLE);
                        viewHolder.text_1_status.setText(status.get(0));
                        viewHolder.text_2_status.setVisibility(View.VISIBLE);
                        viewHolder.text_2_status.setText(status.get(1));
                        viewHolder.text_3_status.setVisibility(View.VISIBLE);
                        viewHolder.text_3_status.setText(status.get(2));
                        viewHolder.text_4_status.setVisibility(View.VISIBLE);
                        viewHolder.text_4_status.setText(status.get(3));
                    }

                }else{
                    // With five or more labels, only the first three are shown, text_4 stays
                    // hidden and text_more shows "..." instead. Six labels therefore display three
                    // tags plus the marker.
                    viewHolder.text_1_status.setVisibility(View.VISIBLE);
                    viewHolder.text_2_status.setVisibility(View.VISIBLE);
                    viewHolder.text_3_status.setVisibility(View.VISIBLE);
                    viewHolder.text_more_status.setVisibility(View.VISIBLE);
                    viewHolder.text_1_status.setText(status.get(0));
                    viewHolder.text_2_status.setText(status.get(1));
                    viewHolder.text_3_status.setText(status.get(2));
                    viewHolder.text_more_status.setText("...");
                }
            }
        }

        return convertView;
    }
    /**
     * Maps status keys to display labels, keeping input order and skipping unknown keys. A null or empty source gives an
     * empty list.
     */
    private List<String> getName(List<String> source){
        String value = null;

        List<String> result = new ArrayList<String>();
        if(source != null && source.size() > 0){
            for (int i=0; i<source.size(); i++){
                // Reset on each pass so that an unknown key does not repeat the previous key's
                // label.
                value = null;
                // Keys must match exactly, case-sensitive and untrimmed, so " case_status" with a
                // leading space is skipped.
                if("new_status".equals(source.get(i))){
                    value = "新用户";
                }else if("diabetes_status".equals(source.get(i))){
                    value = "控制目标";
                }else if("case_status".equals(source.get(i))){
                    value = "病历详情";
                }else if("glucose_status".equals(source.get(i))){
                    value = "血糖记录";
                }else if("record_status".equals(source.get(i))){
                    value = "健康档案";
                }else if("medication_plan_status".equals(source.get(i))){
                    value = "用药情况";
                }else if("opinion_status".equals(source.get(i))){
                    value = "会诊讨论";
                }else if("pressure_status".equals(source.get(i))){
                    value = "血压记录";
                } else if("new_blood_fat_record".equals(source.get(i))){
                    value = "血脂记录";
                }
                else if("new_respirator_record".equals(source.get(i))){
                    value = "呼吸机记录";
                }
                // Repeated known keys produce repeated labels, since nothing removes duplicates.
                if (value != null)
                    result.add(value);
            }
        }
        return result;
    }
    /**
     * Reloads one patient, with its status, from the local database for the current user name. The
     * row at position is replaced only when a record is found, and the view is notified either
     * way. position must be a valid index, because List.set throws otherwise.
     */
    public void updateItem(int position, int patientId) {
        PatientInfo patientInfo = PatientDBHelper.getPatientIncludeStatus(ahi.getUser_name(), patientId, ahi.getCurrentActivity());
        if (patientInfo != null)
            data.set(position, patientInfo);
        notifyDataSetChanged();
    }
    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        public CircularImage patient_portrait;
        public TextView patient_name;
        TextView text_1_status;
        TextView text_2_status;
        TextView text_3_status;
        TextView text_4_status;
        TextView text_more_status;
        public TextView comment;
    }
}
