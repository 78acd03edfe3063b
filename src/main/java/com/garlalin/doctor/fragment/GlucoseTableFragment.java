/*
 * Shows a patient's glucose readings as a day-by-day table over a chosen date range, which
 * defaults to the 14 days before today through today. The refreshData flag ties the steps
 * together: while it is true, init rebuilds the default range and a request is sent, and a
 * successful response clears it so a recreated view reuses the cached list without fetching again.
 * The two date buttons open a picker under the same request code, 104; the picked value updates
 * the range, sets the flag and reloads. setStartdate and setEnddate keep three forms of each bound
 * in step: the display string, a millisecond limit for the picker and a seconds timestamp for the
 * query.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.GlucoseRecordActivity;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.adapter.ChartTableAdapter;
import com.garlalin.doctor.bean.GlucoseDayRecord;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 相关血糖-历史血糖
 * 
 */
public class GlucoseTableFragment extends GlucoseBaseFragment {

	private ListView record_table_list;
	private ChartTableAdapter adapter;
	/**
	 * True until a load succeeds; it gates both the default-range setup and the network request.
	 */
	private boolean refreshData = true;
	private int patient_id;
	private String startdate;
	private String enddate;
	private long startTime;
	private long endTime;
	/**
	 * Starts empty so the adapter has a non-null list before the first response arrives.
	 */
	private List<GlucoseDayRecord> list = new ArrayList<GlucoseDayRecord>();
	private TextView startdate_text;
	private TextView enddate_text;
	/**
	 * Created only in initData, so the date setters below need initData to have run first.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Start date in milliseconds, passed to the end-date picker as its lower limit.
	 */
	private long minDate;
	private long leastDate;
	/**
	 * End date in milliseconds, passed to the start-date picker as its upper limit.
	 */
	private long maxDate;
	private ImageView startdate_bt;
	private ImageView enddate_bt;

	public GlucoseTableFragment() {
	}

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		View currentView = inflater.inflate(R.layout.glucose_table_fragment_layout, container, false);
		setCurrentActivity((GlucoseRecordActivity) getActivity());
		return currentView;
	}

	@Override
	protected void init(View currentView, Bundle savedInstanceState) {
		// initData must come first: initView shows the date strings it sets, and the request's
		// onEnd uses the adapter that initView creates.
		initData();
		initView(currentView);
		loadRecordTableData();
	}

	private void initData() {
		if (refreshData) {
			patient_id = getCurrentActivity().getPatient_id();
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			setEnddate(sdf.format(calendar.getTime()));
			// Steps back 14 days from today, so the default range spans 15 calendar days including
			// today.
			calendar.add(Calendar.DAY_OF_MONTH, -14);
			setStartdate(sdf.format(calendar.getTime()));
			setLeastdate("2015-04-16");
		}
	}

	/**
	 * Parses a yyyy-MM-dd string into milliseconds, falling back to 0 when parsing fails.
	 */
	public void setLeastdate(String leastdate) {
		try {
			leastDate = sdf.parse(leastdate).getTime();
		} catch (ParseException e) {
			leastDate = 0;
		}
	}

	private void initView(View currentView) {
		startdate_text = (TextView) currentView.findViewById(R.id.startdate_text);
		startdate_text.setText(startdate);
		enddate_text = (TextView) currentView.findViewById(R.id.enddate_text);
		enddate_text.setText(enddate);
		startdate_bt = (ImageView) currentView.findViewById(R.id.startdate_bt);
		startdate_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SelectDateActivity.class);
				intent.putExtra("name", "start_time");
				intent.putExtra("value", startdate);
				intent.putExtra("maxDate", maxDate);
				startActivityForResult(intent, 104);
			}
		});
		enddate_bt = (ImageView) currentView.findViewById(R.id.enddate_bt);
		enddate_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SelectDateActivity.class);
				intent.putExtra("name", "end_time");
				intent.putExtra("value", enddate);
				intent.putExtra("minDate", minDate);
				startActivityForResult(intent, 104);
			}
		});
		record_table_list = (ListView) currentView.findViewById(R.id.record_table_list);
		adapter = new ChartTableAdapter(getActivity());
		adapter.setData(list);
		record_table_list.setAdapter(adapter);
	}

	private void loadRecordTableData() {
		if (refreshData) {
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {

				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(int progress, int max) {
				}

				@Override
				public void onEnd(HttpResult result) {
					if (null != result && null != result.getJsonObject()) {
						JSONObjectProxy jo = result.getJsonObject();
						int success = jo.getIntOrNull("success");
						if (success == 0) {
							JSONArrayPoxy ja = jo.getJSONArrayOrNull("data");
							if (null != ja) {
								Gson gson = new Gson();
								list = gson.fromJson(ja.toString(), new TypeToken<List<GlucoseDayRecord>>() {
								}.getType());
								adapter.setData(list);
								// Cleared only after data arrives, so a failed or empty response
								// lets the next init try again.
								refreshData = false;
							}
						}
					}
				}

				@Override
				public void onError(HttpError error) {
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			// Both bounds are Unix seconds, produced by setStartdate and setEnddate.
			httpSetting.setFunctionId("patients/" + patient_id + "/records?startTime=" + startTime + "&endTime="
					+ endTime);
			httpSetting.setUrl("https://work.doctor-service.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpTask.executes(httpSetting);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 104) {
				// The picker echoes back the "name" it was given, which is how one request code
				// serves both buttons.
				String name = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				if ("start_time".equals(name)) {
					startdate_text.setText(value);
					setStartdate(value);
				} else if ("end_time".equals(name)) {
					enddate_text.setText(value);
					setEnddate(value);
				}
				// Forces a new request even after an earlier load cleared the flag.
				refreshData = true;
				loadRecordTableData();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
		try {
			minDate = sdf.parse(startdate).getTime();
			// Milliseconds divided by 1000 gives the seconds value used in the query; a parse
			// failure sets both values to 0.
			startTime = sdf.parse(startdate).getTime() / 1000;
		} catch (ParseException e) {
			startTime = 0;
			minDate = 0;
		}
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
		try {
			maxDate = sdf.parse(enddate).getTime();
			// Adding 86399 (one day in seconds minus one) moves the bound from midnight to the
			// last second of the end day, so that whole day's readings fall inside the range.
			endTime = sdf.parse(enddate).getTime() / 1000 + 86399;
		} catch (ParseException e) {
			// If the string cannot be parsed, both limits fall back to the current time.
			maxDate = System.currentTimeMillis();
			endTime = System.currentTimeMillis() / 1000;
		}
	}
}
