/*
 * Shows one sleep-breathing record received as the Parcelable extra "sleep_breath". init binds
 * every view first and fills them only if the record is present, so a missing extra leaves the
 * layout's own text. AHI, use time, pressure, leak, start and end time, remark and source are
 * always filled. Each oximetry and pulse-rate row is hidden when its value is null and shown
 * otherwise.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.SleepBreathRecord;
import com.garlalin.doctor.tool.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 显示单条睡眠呼吸记录
 * 
 */
public class SleepBreathRecordActivity extends BaseActivity{
	
	private TextView end_time;
	private TextView start_time;
	private TextView ahi_value;
	private TextView single_use_time;
	private TextView single_average_pressure;
	private TextView single_average_air_leakage;
	private TextView remark_value;
	private TextView source;
	private LinearLayout breath_odi4_layout;
	private TextView breath_odi4;
	private LinearLayout min_spo2_layout;
	private TextView min_spo2;
	private LinearLayout average_spo2_layout;
	private TextView average_spo2;
	private LinearLayout fastest_pulse_rate_layout;
	private TextView fastest_pulse_rate;
	private LinearLayout slowest_pulse_rate_layout;
	private TextView slowest_pulse_rate;
	private LinearLayout average_pulse_rate_layout;
	private TextView average_pulse_rate;
	
	private SleepBreathRecord info;
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.show_sleep_breath);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		info = getIntent().getParcelableExtra("sleep_breath");
		setTitleText(R.string.sleep_breath_record);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
		if(info != null){
			initData();
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		ahi_value = (TextView) findViewById(R.id.ahi_value);
		single_use_time = (TextView) findViewById(R.id.single_use_time);
		single_average_pressure = (TextView) findViewById(R.id.single_average_pressure);
		single_average_air_leakage = (TextView) findViewById(R.id.single_average_air_leakage);
		remark_value = (TextView) findViewById(R.id.remark_value);
		breath_odi4 = (TextView) findViewById(R.id.breath_odi4);
		min_spo2 = (TextView) findViewById(R.id.min_spo2);
		average_spo2 = (TextView) findViewById(R.id.average_spo2);
		fastest_pulse_rate = (TextView) findViewById(R.id.fastest_pulse_rate);
		slowest_pulse_rate = (TextView) findViewById(R.id.slowest_pulse_rate);
		average_pulse_rate = (TextView) findViewById(R.id.average_pulse_rate);
		start_time = (TextView) findViewById(R.id.start_time);
		end_time = (TextView) findViewById(R.id.end_time);
		source = (TextView) findViewById(R.id.source);
		breath_odi4_layout = (LinearLayout) findViewById(R.id.breath_odi4_layout);
		min_spo2_layout = (LinearLayout) findViewById(R.id.min_spo2_layout);
		average_spo2_layout = (LinearLayout) findViewById(R.id.average_spo2_layout);
		fastest_pulse_rate_layout = (LinearLayout) findViewById(R.id.fastest_pulse_rate_layout);
		slowest_pulse_rate_layout = (LinearLayout) findViewById(R.id.slowest_pulse_rate_layout);
		average_pulse_rate_layout = (LinearLayout) findViewById(R.id.average_pulse_rate_layout);
	}
	/**
	 * 初始化数据
	 * */
	private void initData(){
		// Numeric values are shown exactly as String.valueOf renders them, with no rounding or
		// units added here.
		ahi_value.setText(String.valueOf(info.getAhi_avg()));
		single_use_time.setText(String.valueOf(info.getSingle_use_time()));
		single_average_pressure.setText(String.valueOf(info.getP_avg()));
		single_average_air_leakage.setText(String.valueOf(info.getLeak_avg()));
		
		// The formatter uses the device's default time zone, so times are shown in local time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Times are stored in seconds and converted to milliseconds. The 1000L makes the
		// multiplication long, so 1,500,000,000 s becomes 1,500,000,000,000 ms instead of
		// overflowing int.
		String startTime = df.format(new Date(info.getStart_time()*1000L));
		String endTime = df.format(new Date(info.getEnd_time()*1000L));
		start_time.setText(startTime);
		end_time.setText(endTime);
		
		// A blank remark shows the placeholder text instead of an empty field.
		if (!StringUtils.isEmpty(info.getComment())) {
			remark_value.setText(info.getComment());
		} else {
			remark_value.setText("尚未填写");
		}

		// Only source value 2 is labelled manual input. Every other value, including 0, is
		// labelled device sync.
		if (info.getSource() == 2) {
			source.setText("手动输入");
		} else {
			source.setText("设备同步");
		}

		// Each optional measure follows the same rule. A null value sets the row to GONE so it
		// takes no space, and a present value sets VISIBLE explicitly before filling the text.
		if (info.getOdi4() == null) {
			breath_odi4_layout.setVisibility(View.GONE);
		} else {
			breath_odi4_layout.setVisibility(View.VISIBLE);
			breath_odi4.setText(info.getOdi4() + "");
		}

		if (info.getMin_spo2() == null) {
			min_spo2_layout.setVisibility(View.GONE);
		} else {
			min_spo2_layout.setVisibility(View.VISIBLE);
			min_spo2.setText(info.getMin_spo2() + "");
		}

		if (info.getAverage_spo2() == null) {
			average_spo2_layout.setVisibility(View.GONE);
		} else {
			average_spo2_layout.setVisibility(View.VISIBLE);
			average_spo2.setText(info.getAverage_spo2() + "");
		}

		// Note the mapping: min_pr fills the slowest pulse-rate row and max_pr fills the fastest.
		if (info.getMin_pr() == null) {
			slowest_pulse_rate_layout.setVisibility(View.GONE);
		} else {
			slowest_pulse_rate_layout.setVisibility(View.VISIBLE);
			slowest_pulse_rate.setText(info.getMin_pr() + "");
		}

		if (info.getMax_pr() == null) {
			fastest_pulse_rate_layout.setVisibility(View.GONE);
		} else {
			fastest_pulse_rate_layout.setVisibility(View.VISIBLE);
			fastest_pulse_rate.setText(info.getMax_pr() + "");
		}

		if (info.getAverage_pr() == null) {
			average_pulse_rate_layout.setVisibility(View.GONE);
		} else {
			average_pulse_rate_layout.setVisibility(View.VISIBLE);
			average_pulse_rate.setText(info.getAverage_pr() + "");
		}
	}
}
