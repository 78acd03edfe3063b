/*
 * Renders sleep-breath records, one row per session, with average values, start and end times, the
 * data source and a set of optional measurements. setData replaces the list and addData appends;
 * both notify the list view. getView fills a recycled or new row, formats the timestamps, and
 * hides the block for each optional measurement whose value is null.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.SleepBreathRecord;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SleepBreathAdapter extends BaseAdapter {  
    private Context context;
    private LayoutInflater inflater;
    private List<SleepBreathRecord> datas;
    
    public SleepBreathAdapter(Context c){
        context = c;
        inflater = LayoutInflater.from(context);
        datas = new ArrayList<SleepBreathRecord>();
    }
    
    public void setData(List<SleepBreathRecord> new_datas){
        datas.clear();
        // Null or empty input leaves the list cleared, so the view shows no rows.
        if(new_datas != null && new_datas.size()>0)
            datas.addAll(new_datas);
        this.notifyDataSetChanged();
    }
    
    public void addData(List<SleepBreathRecord> new_datas){
        // No null check here, unlike setData: a null list throws from addAll.
        datas.addAll(new_datas);
        this.notifyDataSetChanged();
    }
    
    @Override  
    public int getCount() {  
        return datas.size();  
    }  
    @Override  
    public SleepBreathRecord getItem(int position) {  
        return datas.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }
    
    
    /**
     * The holder keeps each optional value's TextView together with its enclosing LinearLayout, so
     * a missing value can hide its whole block rather than leave it blank.
     */
    class ViewHolder{
        TextView start_time;// 开始时间
        TextView end_time;// 结束时间
        TextView single_use_time;// 单次佩戴时长
        TextView ahi_value;// AHI值
        TextView single_average_pressure;// 单次平均压力值
        TextView single_average_air_leakage;// 单次平均漏气量
        TextView breath_odi4;// 呼吸ODI4
        TextView min_spo2;// 最低血氧
        TextView average_spo2;// 平均血氧
        TextView slowest_pulse_rate;// 最慢心率
        TextView fastest_pulse_rate;// 最快心率
        TextView average_pulse_rate;// 平均心率
        TextView source ;//数据来源
        LinearLayout breath_odi4_layout;
        LinearLayout min_spo2_layout;
        LinearLayout average_spo2_layout;
        LinearLayout fastest_pulse_rate_layout;
        LinearLayout average_pulse_rate_layout;
        LinearLayout slowest_pulse_rate_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SleepBreathRecord item = getItem(position);
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sleep_breath,null);
            vh = new ViewHolder();
            vh.ahi_value = (TextView) convertView.findViewById(R.id.ahi_value);
            vh.single_use_time = (TextView) convertView.findViewById(R.id.single_use_time);
            vh.single_average_pressure = (TextView) convertView.findViewById(R.id.single_average_pressure);
            vh.single_average_air_leakage = (TextView) convertView.findViewById(R.id.single_average_air_leakage);
            vh.breath_odi4 = (TextView) convertView.findViewById(R.id.breath_odi4);
            vh.min_spo2 = (TextView) convertView.findViewById(R.id.min_spo2);
            vh.average_spo2 = (TextView) convertView.findViewById(R.id.average_spo2);
            vh.fastest_pulse_rate = (TextView) convertView.findViewById(R.id.fastest_pulse_rate);
            vh.slowest_pulse_rate = (TextView) convertView.findViewById(R.id.slowest_pulse_rate);
            vh.average_pulse_rate = (TextView) convertView.findViewById(R.id.average_pulse_rate);
            vh.start_time = (TextView) convertView.findViewById(R.id.start_time);
            vh.end_time = (TextView) convertView.findViewById(R.id.end_time);
            vh.source = (TextView) convertView.findViewById(R.id.source) ;

            vh.breath_odi4_layout = (LinearLayout)convertView.findViewById(R.id.breath_odi4_layout);
            vh.min_spo2_layout = (LinearLayout)convertView.findViewById(R.id.min_spo2_layout);
            vh.average_spo2_layout = (LinearLayout)convertView.findViewById(R.id.average_spo2_layout);
            vh.fastest_pulse_rate_layout = (LinearLayout)convertView.findViewById(R.id.fastest_pulse_rate_layout);
            vh.slowest_pulse_rate_layout = (LinearLayout)convertView.findViewById(R.id.slowest_pulse_rate_layout);
            vh.average_pulse_rate_layout = (LinearLayout)convertView.findViewById(R.id.average_pulse_rate_layout);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }
        // These four values are always shown, converted with String.valueOf and no rounding or
        // units.
        vh.ahi_value.setText(String.valueOf(item.getAhi_avg()));  
        vh.single_average_pressure.setText(String.valueOf(item.getP_avg()));
        vh.single_average_air_leakage.setText(String.valueOf(item.getLeak_avg()));
        vh.single_use_time.setText(String.valueOf(item.getSingle_use_time()));
        // A new formatter per bind, using the device's default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Stored times are in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
        // so a value such as 1,500,000,000 becomes 1,500,000,000,000 instead of overflowing int's
        // 2,147,483,647 limit.
        vh.start_time.setText(df.format(new Date(item.getStart_time()*1000L)));
        vh.end_time.setText(df.format(new Date(item.getEnd_time()*1000L)));
        
       
        // Source 2 is shown as manual entry ("手动输入"); any other value is shown as device sync
        // ("设备同步").
        if(item.getSource()==2) vh.source.setText("手动输入");
        else vh.source.setText("设备同步");
        
        // Each optional block is hidden when its value is null and made visible otherwise; the
        // explicit VISIBLE is needed because a recycled row may have been hidden for an earlier
        // record.
        if(item.getOdi4()==null){
            vh.breath_odi4_layout.setVisibility(View.GONE);
        }else{
            vh.breath_odi4_layout.setVisibility(View.VISIBLE);
            // ""+ turns the boxed value into its string form for display.
            vh.breath_odi4.setText(""+item.getOdi4());  
        }
        if(item.getMin_spo2()==null){
            vh.min_spo2_layout.setVisibility(View.GONE);
        }else{
            vh.min_spo2_layout.setVisibility(View.VISIBLE);
            vh.min_spo2.setText(""+item.getMin_spo2());  
        }
        if(item.getAverage_spo2()==null){
            vh.average_spo2_layout.setVisibility(View.GONE);
        }else{
            vh.average_spo2_layout.setVisibility(View.VISIBLE);  
            vh.average_spo2.setText(""+item.getAverage_spo2());  
        }
        if(item.getMax_pr()==null){
            vh.fastest_pulse_rate_layout.setVisibility(View.GONE);
        }else{
            vh.fastest_pulse_rate_layout.setVisibility(View.VISIBLE);
            vh.fastest_pulse_rate.setText(""+item.getMax_pr());  
        }
        if(item.getMin_pr()==null){
            vh.slowest_pulse_rate_layout.setVisibility(View.GONE);
        }else{
            vh.slowest_pulse_rate_layout.setVisibility(View.VISIBLE);
            vh.slowest_pulse_rate.setText(""+item.getMin_pr());  
        }
        if(item.getAverage_pr()==null){
            vh.average_pulse_rate_layout.setVisibility(View.GONE);
        }else{
            vh.average_pulse_rate_layout.setVisibility(View.VISIBLE);
            vh.average_pulse_rate.setText(""+item.getAverage_pr());  
        }
        return convertView;
    }
    
        
}
