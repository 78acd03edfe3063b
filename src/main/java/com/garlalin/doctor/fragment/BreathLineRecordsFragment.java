/*
 * Shows a line chart of one daily breathing metric for a patient over a chosen date range, fetched
 * from a JSON HTTP endpoint. init reads the patient id and a device flag from the host activity's
 * intent, sets a default seven-day range ending today and requests the first metric. The date
 * setters keep the range in three forms: the display strings, millisecond bounds passed to the
 * date picker, and second bounds sent in the request and used to place points. The popup list and
 * the date-picker results each change the metric or range and then repeat the request, whose
 * callback dedupes the records and redraws the chart.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.SleepBreathListActivity;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.bean.BreathAhiAvgInfo;
import com.garlalin.doctor.bean.BreathLeakAvgInfo;
import com.garlalin.doctor.bean.BreathODI4Info;
import com.garlalin.doctor.bean.BreathPAvgInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ChartValueFormatter;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BreathLineRecordsFragment extends BreathBaseFragment {

	/**
	 * Root view inflated in setCurrentContentView and handed back to the base class.
	 */
	private View view;
	private LineChart lineChart;
	private TextView startdate_text, enddate_text;
	private String startdate;
	private String enddate;
	private SimpleDateFormat sdf;
	/**
	 * Millisecond bounds of the range, parsed from the date strings and handed to the date picker
	 * as limits for the opposite end.
	 */
	private long minDate;
	private long maxDate;
	private TextView search;
	private PopupWindow popupWindow;
	private LinearLayout pop;
	private ListView listView;
	/**
	 * Popup labels, in the same order as the type codes picked by position in onItemClick.
	 */
	private String[] breath_type = {"AHI", "压力", "漏气量", "ODI4" };
	private int search_type = 2;
	private int search_length = breath_type.length;
	private RadioGroup radioGroup;
	private boolean isBindBreathDevice;
	private TextView is_bind_device;
	private int patient_id;
	/**
	 * Range bounds in epoch seconds, derived from maxDate and minDate; the request and the x
	 * offsets both use them.
	 */
	private long endtime;
	private long starttime;
	/**
	 * Metric code for the current chart, kept so a date change reloads the same metric.
	 */
	private String type;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_breath_line_records,
				container, false);
		// The cast requires the host to be a SleepBreathListActivity; any other host fails here
		// with ClassCastException.
		setCurrentActivity((SleepBreathListActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		// A missing extra falls back to false for the device flag and 0 for the patient id.
		isBindBreathDevice = getCurrentActivity().getIntent()
				.getBooleanExtra("is_bind_device", false);
		patient_id = getCurrentActivity().getIntent().getIntExtra("patient_id",
				0);
		// initData must run before initView, because initView copies the range strings into the
		// text views and the setters need sdf.
		initData();
		initView(view);
		type = "ahi_avg";
		loadBreathChartData(type, true);
	}

	/**
	 * Builds the default range from today back six days; for today D the range is D-6 to D, which
	 * gives seven day labels.
	 */
	private void initData() {
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		// The end is set first, so the calendar can then be moved back six days to derive the
		// start.
		setEnddate(sdf.format(c.getTime()));
		c.add(Calendar.DATE, -6);
		setStartdate(sdf.format(c.getTime()));
	}

	private void initView(View view) {
		is_bind_device = (TextView) view.findViewById(R.id.is_bind_device);
		search = (TextView) view.findViewById(R.id.search);
		startdate_text = (TextView) view.findViewById(R.id.startdate_text);
		startdate_text.setText(startdate);
		enddate_text = (TextView) view.findViewById(R.id.enddate_text);
		enddate_text.setText(enddate);
		lineChart = (LineChart) view.findViewById(R.id.line_chart);
		radioGroup = (RadioGroup) view.findViewById(R.id.chart_group_tab);
		// The device notice shows only when the intent marked a bound device.
		if (isBindBreathDevice) {
			is_bind_device.setVisibility(View.VISIBLE);
		} else {
			is_bind_device.setVisibility(View.GONE);
		}
		startdate_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SelectDateActivity.class);
				intent.putExtra("name", "start_time");
				intent.putExtra("value", startdate);
				intent.putExtra("maxDate", maxDate);
				intent.putExtra("display_time", false);
				// Both pickers use request code 104, and onActivityResult tells them apart by the
				// returned name extra.
				startActivityForResult(intent, 104);
			}
		});

		enddate_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SelectDateActivity.class);
				intent.putExtra("name", "end_time");
				intent.putExtra("value", enddate);
				intent.putExtra("minDate", minDate);
				intent.putExtra("display_time", false);
				startActivityForResult(intent, 104);
			}
		});

		setLineChart();

		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				search.getLocationOnScreen(location);
				int x = location[0];
				// Puts the popup 10 pixels below the bottom edge of the search label, aligned with
				// its left edge.
				int y = location[1] + search.getHeight() + 10;
				showPopupWindow(x, y);
			}
		});

	}

	/**
	 * A parsed date is local midnight, so endtime is the start of the end day in seconds; an
	 * unparseable string falls back to the current time.
	 */
	public void setEnddate(String enddate) {
		this.enddate = enddate;
		try {
			maxDate = sdf.parse(enddate).getTime();
		} catch (ParseException e) {
			maxDate = System.currentTimeMillis();
		}
		endtime = maxDate / 1000;
	}

	/**
	 * An unparseable start falls back to 0, which makes starttime the epoch and widens the range
	 * back to it.
	 */
	public void setStartdate(String startdate) {
		this.startdate = startdate;
		try {
			minDate = sdf.parse(startdate).getTime();
		} catch (ParseException e) {
			minDate = 0;
		}
		starttime = minDate / 1000;
	}

	private void setLineChart() {
		lineChart.setDescription("");
		lineChart.setDrawGridBackground(false);
		lineChart.setNoDataText("暂无呼吸记录！");
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.setTextColor(getCurrentActivity().getResources().getColor(
				R.color.x_text_color));
		xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(
				R.color.x_axis_color));
		// This skip value is a default only; chartCommon replaces it each time data is drawn.
		xAxis.setLabelsToSkip(24);
		YAxis leftAxis = lineChart.getAxisLeft();
		// The left axis is fixed from 0 to 100 for every metric; values outside that range are not
		// rescaled.
		leftAxis.setAxisMaxValue(100f);
		leftAxis.setAxisMinValue(0f);
		leftAxis.setStartAtZero(false);
		leftAxis.setDrawGridLines(false);
		leftAxis.setTextColor(getCurrentActivity().getResources().getColor(
				R.color.y_text_color));
		leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(
				R.color.y_axis_color));
		leftAxis.setValueFormatter(new ChartValueFormatter());

		YAxis rightAxis = lineChart.getAxisRight();
		rightAxis.setEnabled(false);

		lineChart.invalidate();
		lineChart.animateX(750);

	}

	/**
	 * The type parameter hides the field and is captured by the callback, so it picks which bean
	 * list to parse even if the field changes before the response arrives.
	 */
	private void loadBreathChartData(final String type, boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// A null result, a missing body or a failing request leaves the chart as it was,
				// since onError does nothing.
				if (httpResult == null || httpResult.getJsonObject() == null) {
					return;
				}
				JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
				int success = jSONObjectProxy.getIntOrNull("success");
				if (success == 0) {
					JSONArrayPoxy data = jSONObjectProxy
							.getJSONArrayOrNull("data");
					if (data != null) {
						Gson gson = new Gson();
						// Each branch parses the data array into the bean type for its metric; at
						// most one branch matches a given code.
						if (type.equals("ahi_avg")) {
							List<BreathAhiAvgInfo> ahi_avg_info = gson
									.fromJson(
											data.toString(),
											new TypeToken<List<BreathAhiAvgInfo>>() {
											}.getType());
							// 去除start_time重复的数据
							for (int i = 0; i < ahi_avg_info.size() - 1; i++) {  
		                        for (int j = ahi_avg_info.size() - 1; j > i; j--) {  
		                            if (ahi_avg_info.get(j).getStart_time() == ahi_avg_info.get(i).getStart_time()) {
		                            	ahi_avg_info.remove(j);  
		                            }  
		                        }  
		                    }
							constructChartDataAhi(ahi_avg_info, "AHI");
						}
						if (type.equals("p_avg")) {
							List<BreathPAvgInfo> p_avg_info = gson.fromJson(
									data.toString(),
									new TypeToken<List<BreathPAvgInfo>>() {
									}.getType());
							// 去除start_time重复的数据
							for (int i = 0; i < p_avg_info.size() - 1; i++) {  
		                        for (int j = p_avg_info.size() - 1; j > i; j--) {  
		                            if (p_avg_info.get(j).getStart_time() == p_avg_info.get(i).getStart_time()) {
		                            	p_avg_info.remove(j);  
		                            }  
		                        }  
		                    }
							constructChartDataP(p_avg_info, "压力");
						}
						if (type.equals("leak_avg")) {
							List<BreathLeakAvgInfo> leak_avg_info = gson
									.fromJson(
											data.toString(),
											new TypeToken<List<BreathLeakAvgInfo>>() {
											}.getType());
							// 去除start_time重复的数据
							for (int i = 0; i < leak_avg_info.size() - 1; i++) {  
		                        for (int j = leak_avg_info.size() - 1; j > i; j--) {  
		                            if (leak_avg_info.get(j).getStart_time() == leak_avg_info.get(i).getStart_time()) {
		                            	leak_avg_info.remove(j);  
		                            }  
		                        }  
		                    }
							constructChartDataLeak(leak_avg_info, "漏气量");
						}
						if (type.equals("odi4")) {
							List<BreathODI4Info> odi4_info = gson.fromJson(
									data.toString(),
									new TypeToken<List<BreathODI4Info>>() {
									}.getType());
							// 去除start_time重复的数据
							for (int i = 0; i < odi4_info.size() - 1; i++) {  
		                        for (int j = odi4_info.size() - 1; j > i; j--) {  
		                            if (odi4_info.get(j).getStart_time() == odi4_info.get(i).getStart_time()) {
		                            	odi4_info.remove(j);  
		                            }  
		                        }  
		                    }
							constructChartDataODI4(odi4_info, "ODI4");
						}
					}
				}

			}

			@Override
			public void onProgress(int action, int percent) {

			}

			@Override
			public void onError(HttpError httpError) {

			}

		};

		// The progress bar shows for the first load and for metric changes, but not for reloads
		// after a date change.
		httpTask.setShow_progressbar(show);

		HttpSetting httpSetting = new HttpSetting();
		// The range goes into the query as epoch seconds, read from the fields when the request is
		// built.
		httpSetting.setFunctionId("patients/"
				+ patient_id
				+ "/respirators/charts?type="
				+ type
				+ "&start_time="
				+ starttime
				+ "&end_time="
				+ endtime);

		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);

	}

	private void constructChartDataAhi(List<BreathAhiAvgInfo> item_list,
			String title) {
		ArrayList<Entry> e = new ArrayList<Entry>();
		if (item_list != null && !item_list.isEmpty()) {
			for (int i = 0; i < item_list.size(); i++) {
				BreathAhiAvgInfo item = item_list.get(i);
				// The gap from the range start is cast to int and then divided by whole days, so a
				// record two days and three hours after starttime lands at x index 2.
				int offset = (int) ((item.getStart_time() - starttime)) / 86400;
				e.add(new Entry(item.getAhi_avg(), offset));
			}
		}

		chartCommon(e, title);
	}

	private void constructChartDataP(List<BreathPAvgInfo> item_list,
			String title) {
		ArrayList<Entry> e = new ArrayList<Entry>();
		if (item_list != null && !item_list.isEmpty()) {
			for (int i = 0; i < item_list.size(); i++) {
				BreathPAvgInfo item = item_list.get(i);
				int offset = (int) ((item.getStart_time() - starttime)) / 86400; 
				e.add(new Entry(item.getP_avg(), offset));
			}
		}

		chartCommon(e, title);
	}

	private void constructChartDataLeak(List<BreathLeakAvgInfo> item_list,
			String title) {
		ArrayList<Entry> e = new ArrayList<Entry>();
		if (item_list != null && !item_list.isEmpty()) {
			for (int i = 0; i < item_list.size(); i++) {
				BreathLeakAvgInfo item = item_list.get(i);
				int offset = (int) ((item.getStart_time() - starttime)) / 86400;
				e.add(new Entry(item.getLeak_avg(), offset));
			}
		}

		chartCommon(e, title);
	}

	private void constructChartDataODI4(List<BreathODI4Info> item_list,
			String title) {
		ArrayList<Entry> e = new ArrayList<Entry>();
		if (item_list != null && !item_list.isEmpty()) {
			for (int i = 0; i < item_list.size(); i++) {
				BreathODI4Info item = item_list.get(i);
				int offset = (int) ((item.getStart_time() - starttime)) / 86400;
				e.add(new Entry(item.getOdi4(), offset));
			}
		}

		chartCommon(e, title);
	}

	/**
	 * Builds a single data set from the entries, pairs it with one day label per x index, and
	 * picks label spacing from the range length.
	 */
	public void chartCommon(ArrayList<Entry> e, String title) {
		List<Integer> colors = new ArrayList<Integer>();
		// drawing appropriate DataSets
		LineDataSet d1 = new LineDataSet(e, title);
		colors.add(getCurrentActivity().getResources().getColor(
				R.color.low_level_color));
		d1.setCircleColors(colors);
		d1.setDrawCircleHole(false);
		d1.setLineWidth(1.5f);
		d1.setCircleSize(2.5f);
		d1.setDrawValues(true);
		d1.setValueFormatter(new ChartValueFormatter());

		// The labels come from the same starttime and endtime as the offsets, so index n in the
		// labels is the day of offset n.
		LineData cd = new LineData(getXvaluesStartEnd(starttime, endtime), d1);

		lineChart.setData(cd);

		// A range over 15 and under 3000 days skips 5 labels between shown ones, 3000 days or more
		// skips 10, and anything shorter shows every label; the default six-day range has a gap of
		// 518400 seconds, so it shows all seven.
		if (endtime - starttime > 86400 * 15
				&& endtime - starttime < 86400 * 3000) {
			lineChart.getXAxis().setLabelsToSkip(5);
		} else if (endtime - starttime >= 86400 * 3000) {
			lineChart.getXAxis().setLabelsToSkip(10);
		} else {
			lineChart.getXAxis().setLabelsToSkip(0);
		}
		lineChart.invalidate();
	}

	/**
	 * Emits one "M.d" label per day while the cursor is before the end, then the end day itself;
	 * for midnights D and D+6 that is D to D+5 and then D+6, so seven labels with indexes 0 to 6.
	 */
	private ArrayList<String> getXvaluesStartEnd(long start, long end) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("M.d");
		Calendar calendarStart = Calendar.getInstance();
		calendarStart.setTime(new Date(start * 1000));
		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(new Date(end * 1000));
		ArrayList<String> xVals = new ArrayList<String>();
		while (calendarStart.before(calendarEnd)) {
			xVals.add(sdf1.format(calendarStart.getTime()));
			calendarStart.add(Calendar.DAY_OF_YEAR, 1);
		}
		xVals.add(sdf1.format(calendarEnd.getTime()));
		return xVals;
	}

	/**
	 * Builds a new popup on each click; it is a quarter of the screen wide and tall enough for all
	 * four rows.
	 */
	public void showPopupWindow(int x, int y) {
		pop = (LinearLayout) LayoutInflater.from(getCurrentActivity()).inflate(
				R.layout.dialog_popwindow, null);
		listView = (ListView) pop.findViewById(R.id.lv_dialog);
		listView.setAdapter(new ArrayAdapter<String>(getCurrentActivity(),
				R.layout.dialog_popwindow_text, R.id.tv_text, breath_type));
		popupWindow = new PopupWindow(getCurrentActivity());
		// The background drawable lets the outside-touch setting dismiss the popup when the user
		// taps outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(getCurrentActivity().getWindowManager()
				.getDefaultDisplay().getWidth() / 4);
		popupWindow.setHeight(listviewHeight());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(pop);
		popupWindow.showAtLocation(search, Gravity.LEFT | Gravity.TOP, x, y);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rotates the position back by one: position 0 gives 3, 1 gives 0, 2 gives 1, 3
				// gives 2.
				search_type = (search_length + arg2 - 1) % search_length;
				search.setText(breath_type[arg2]);
				// Writes the chosen code to the field, so later date changes reload this metric.
				switch (arg2) {
				case 0:
					type = "ahi_avg";
					break;
				case 1:
					type = "p_avg";
					break;
				case 2:
					type = "leak_avg";
					break;
				case 3:
					type = "odi4";
					break;
				}
				loadBreathChartData(type, true);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	/**
	 * Measures the first row with an unspecified size and multiplies it by four, which assumes
	 * every row is as tall as the first; with no adapter it returns a fixed 600.
	 */
	private int listviewHeight() {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return 600;
		}

		// height of the first item times the number of entries
		View listItem = listAdapter.getView(0, null, listView);
		listItem.measure(0, 0);
		int height = listItem.getMeasuredHeight();

		return height * breath_type.length;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the date picker are handled; name says which end changed, and the
		// range is then reloaded for the current metric without the progress bar.
		if (resultCode == Activity.RESULT_OK && requestCode == 104) {
			String name = data.getStringExtra("name");
			String value = data.getStringExtra("value");
			if ("start_time".equals(name)) {
				startdate_text.setText(value);
				// The setter also updates minDate, so the next end-date picker gets the new start
				// as its lower limit.
				setStartdate(value);
			} else if ("end_time".equals(name)) {
				enddate_text.setText(value);
				setEnddate(value);
			}
			loadBreathChartData(type, false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
