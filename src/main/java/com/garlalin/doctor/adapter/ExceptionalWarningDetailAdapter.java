/*
 * Renders a list of patients, each row showing an avatar, a name, a count of abnormal readings and
 * a nested list of record views that is rebuilt on every bind. Rows come from setData, which
 * replaces them, or addData, which appends; both refresh the list, and getView reads from that
 * same list. The constructor's flag fixes the record format for the whole adapter. "glucose" shows
 * a single value with a three-way high/low/normal level; any other value shows systolic/diastolic
 * pairs on a six-step level scale. Background drawables are loaded once in the constructor and
 * reused for every row.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ExceptionalWarningDetailInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class ExceptionalWarningDetailAdapter extends BaseAdapter{
    private Context context;
    private List<ExceptionalWarningDetailInfo> datas;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * The platform API level is cached once so each bind can choose between setBackgroundDrawable,
     * used below API 16 (JELLY_BEAN), and setBackground, available from API 16.
     */
    private int sdk;
    private Drawable bg_level_low;
    private Drawable bg_level_normal;
    private Drawable bg_level_critical;
    private Drawable bg_level_first_high;
    private Drawable bg_level_second_high;
    private Drawable bg_level_third_high;
    private Drawable high_level_circle_drawable;
    private Drawable low_level_circle_drawable;
    private Drawable normal_level_circle_drawable;
    /**
     * getView compares this with "glucose" for every record, so it must be non-null; any other
     * value selects the blood-pressure format.
     */
    private String flag;
    public ExceptionalWarningDetailAdapter(Context context,String flag) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.datas = new ArrayList<>();
        imageLoader = new ImageLoader(context);
        this.sdk = android.os.Build.VERSION.SDK_INT;
        // Each drawable is loaded once here and handed to every record view that needs that level,
        // instead of being loaded per bind.
        bg_level_low = context.getResources().getDrawable(R.drawable.bg_level_low);
        bg_level_normal = context.getResources().getDrawable(R.drawable.bg_level_normal);
        bg_level_critical = context.getResources().getDrawable(R.drawable.bg_level_critical);
        bg_level_first_high = context.getResources().getDrawable(R.drawable.bg_level_first_high);
        bg_level_second_high = context.getResources().getDrawable(R.drawable.bg_level_second_high);
        bg_level_third_high = context.getResources().getDrawable(R.drawable.bg_level_third_high);
        high_level_circle_drawable = context.getResources().getDrawable(R.drawable.high_level_circle);
        low_level_circle_drawable = context.getResources().getDrawable(R.drawable.low_level_circle);
        normal_level_circle_drawable = context.getResources().getDrawable(R.drawable.normal_level_circle);
        this.flag = flag;
    }
    @Override
    public int getCount() {
        // datas is created in the constructor, so the count is 0 before the first setData or
        // addData.
        return datas.size();
    }
    @Override
    public ExceptionalWarningDetailInfo getItem(int position) {
        return datas.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids shift whenever setData or addData changes the
        // list.
        return position;
    }
    /**
     * Replaces all rows with the given list; a null or empty list leaves the adapter empty but
     * still refreshes the view.
     */
    public void setData(List<ExceptionalWarningDetailInfo> list){
        if (datas==null) {
            datas = new ArrayList<>();
        }else {
            datas.clear();
        }
        if (list!=null&&list.size()>0) {
            datas.addAll(list);
        }
        notifyDataSetChanged();
    }
    /**
     * Appends to the existing rows without clearing them; a null or empty list adds nothing but
     * still triggers a refresh.
     */
    public void addData(List<ExceptionalWarningDetailInfo> list){
        if (datas==null) {
            datas = new ArrayList<>();
        }
        if (list!=null&&list.size()>0) {
            datas.addAll(list);
        }
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExceptionalWarningDetailInfo item = getItem(position);
        ViewHolder vh;
        // Only a new row is inflated and has its lookups cached. A recycled row gets its
        // ViewHolder back from the tag, so every field below must be set on each bind to clear the
        // previous patient's values.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exceptional_warning_details, parent, false);
            vh = new ViewHolder();
            vh.patient_icon = (CircularImage) convertView.findViewById(R.id.patient_icon);
            vh.patient_name = (TextView) convertView.findViewById(R.id.patient_name);
            vh.warning_num = (TextView) convertView.findViewById(R.id.warning_num);
            vh.exceptional_detail_data = (LinearLayout) convertView.findViewById(R.id.exceptional_detail_data);
            vh.view_layout = (LinearLayout) convertView.findViewById(R.id.view_layout);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The tag is written from the same URL just before it is read back, so the comparison
        // holds whenever the URL is non-null. Such a URL goes to the loader with the default
        // avatar as fallback; a null URL shows the default avatar directly.
        vh.patient_icon.setTag(item.getThumburl());
        String avaturl = (String) vh.patient_icon.getTag();
        if (item.getThumburl()!=null&&item.getThumburl().equals(avaturl)) {
            imageLoader.displayImage(vh.patient_icon, item.getThumburl(), null, R.drawable.img_avatar_default);
        } else {
            vh.patient_icon.setImageResource(R.drawable.img_avatar_default);
        }
        // Empty names are set to "" explicitly so a recycled row does not keep another patient's
        // name.
        if (!StringUtils.isEmpty(item.getName())){
            vh.patient_name.setText(item.getName());
        }else {
            vh.patient_name.setText("");
        }
        // The nested record views are removed and rebuilt on every bind because they are not
        // recycled one by one. For example, 3 records yield 3 inflated children and the text
        // "有3次异常数据" (3 abnormal readings).
        int records_size = item.getRecords() != null ? item.getRecords().size() : 0;
        vh.exceptional_detail_data.removeAllViews();
        if (item.getRecords()!=null&&records_size>0) {
            vh.warning_num.setText("有"+records_size+"次异常数据");
            for (int i = 0; i < records_size; i++) {
                // Each record gets a freshly inflated layout with no parent, and it is attached to
                // the container by addView further down.
                View layout = inflater.inflate(R.layout.exceptional_warning_detail_data, null);
                TextView measure_time = (TextView) layout.findViewById(R.id.measure_time);
                LinearLayout warning_type_img = (LinearLayout) layout.findViewById(R.id.warning_type_img);
                TextView measure_data = (TextView) layout.findViewById(R.id.measure_data);
                TextView measure_unit = (TextView) layout.findViewById(R.id.measure_unit);
                TextView level_text = (TextView) layout.findViewById(R.id.level_text);
                TextView view_line = (TextView)layout.findViewById(R.id.view_line);
                String time = item.getRecords().get(i).getTime();
                if (!StringUtils.isEmpty(time)){
                    measure_time.setText(time);
                }else {
                    measure_time.setText("");
                }
                String unit = item.getRecords().get(i).getUnit();
                if (!StringUtils.isEmpty(unit)){
                    measure_unit.setText(unit);
                }else {
                    measure_unit.setText("");
                }
                int level = item.getRecords().get(i).getLevel();


                // In glucose mode the raw value string is shown. Otherwise systolic and diastolic
                // are joined, so "140" and "90" become "140/90"; a null part is concatenated as
                // the text "null".
                if(flag.equals("glucose")){
                    measure_data.setText(item.getRecords().get(i).getValue());
                }else {
                    String sbp = item.getRecords().get(i).getSbp();
                    String dbp = item.getRecords().get(i).getDbp();
                    measure_data.setText(sbp+"/"+dbp);
                }


                if(flag.equals("glucose")){
                    // Glucose levels are centred on 3. Level 5 takes the high circle and "偏高"
                    // (high), level 1 takes the low circle and "偏低" (low), and only exactly 3 gets
                    // the normal circle and "正常" (normal).
                    if (level>3){
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(high_level_circle_drawable);
                        }else {
                            warning_type_img.setBackground(high_level_circle_drawable);
                        }
                        level_text.setText("偏高");
                    }else if(level<3){
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(low_level_circle_drawable);
                        }else {
                            warning_type_img.setBackground(low_level_circle_drawable);
                        }
                        level_text.setText("偏低");
                    }else {
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(normal_level_circle_drawable);
                        }else {
                            warning_type_img.setBackground(normal_level_circle_drawable);
                        }
                        level_text.setText("正常");
                    }
                }else {
                    // Blood-pressure levels are discrete: 0 low, 1 to 3 rising severity, 4 normal,
                    // 5 critical. Any other level falls through to the normal look.
                    if (level==0){//偏低
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_low);
                        }else {
                            warning_type_img.setBackground(bg_level_low);
                        }
                        level_text.setText("偏低");
                    }else if (level==1){//轻度
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_first_high);
                        }else {
                            warning_type_img.setBackground(bg_level_first_high);
                        }
                        level_text.setText("轻度");
                    }else if (level==2){//中度
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_second_high);
                        }else {
                            warning_type_img.setBackground(bg_level_second_high);
                        }
                        level_text.setText("中度");
                    }else if (level==3){//重度
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_third_high);
                        }else {
                            warning_type_img.setBackground(bg_level_third_high);
                        }
                        level_text.setText("重度");
                    }else if (level==4){
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_normal);
                        }else {
                            warning_type_img.setBackground(bg_level_normal);
                        }
                        level_text.setText("正常");
                    }else if (level==5){
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_critical);
                        }else {
                            warning_type_img.setBackground(bg_level_critical);
                        }
                        level_text.setText("危急");
                    } else {
                        // 其他等级按正常显示
                        if (sdk < Build.VERSION_CODES.JELLY_BEAN){
                            warning_type_img.setBackgroundDrawable(bg_level_normal);
                        }else {
                            warning_type_img.setBackground(bg_level_normal);
                        }
                        level_text.setText("正常");
                    }
                }

                vh.exceptional_detail_data.addView(layout);
                // Every record except the last shows its divider line; with 3 records, indices 0
                // and 1 show it and index 2 hides it.
                if (i<records_size-1){
                    view_line.setVisibility(View.VISIBLE);
                }else {
                    view_line.setVisibility(View.GONE);
                }
            }
        }else {
            // A patient with no records gets an empty count text and no nested views, since those
            // were already removed above.
            vh.warning_num.setText("");
        }

        // The bottom spacer shows under every row except the last; with 4 rows, positions 0 to 2
        // show it and position 3 hides it.
        if(position>=0&&position<datas.size()-1){
            vh.view_layout.setVisibility(View.VISIBLE);
        }else {
            vh.view_layout.setVisibility(View.GONE);
        }
        return convertView;
    }
    /**
     * Holds the view lookups made once per inflated row; it is stored in the row view's tag and
     * read back when that row is recycled.
     */
    class ViewHolder{
        CircularImage patient_icon;//头像
        TextView patient_name;//名字

        TextView warning_num;//预警数
        LinearLayout exceptional_detail_data;//测量数据详情
        LinearLayout view_layout;
    }
}
