/*
 * Draws a patient's glucose readings as a line chart over a one-, three- or thirty-day window that
 * ends at the next midnight. A radio group picks the window and a popup list picks the time-slot
 * filter; either choice runs generateDataLine, which sets starttime and endtime and then sends a
 * chart request for patient_id. When a response arrives for the range and filter still selected,
 * Gson turns the data array into GlucoseChartItem objects and constructChartData plots them. It
 * gives each reading an hourly x slot and a dot colour by level. Both the request and the plotting
 * read current_type, timeSlot, starttime and endtime, so these must be set before loading.
 */
package com.garlalin.doctor.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.GlucoseRecordActivity;
import com.garlalin.doctor.bean.GlucoseChartItem;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ChartValueFormatter;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 血糖曲线
 */
public class GlucoseLineChartFragment extends GlucoseBaseFragment {
    //当前患者ID
    private int patient_id;

    private RadioGroup chart_group_tab;
    private RadioButton today, three_day, thirty_day;

    /**
     * Each type constant equals the number of days its window covers. current_type is 0 until a
     * tab is checked, so the default branches below (one day) handle the first load.
     */
    private final int today_type = 1;
    private final int three_day_type = 3;
    private final int thirty_day_type = 30;
    //当前点击的 类型 参看上面
    private int current_type;

    private LineChart lineChart;

    /**
     * Window bounds in epoch seconds, not milliseconds; they are written by createDaysChart and
     * read by the request and by the x-axis label builder.
     */
    private long starttime, endtime;
    private PopupWindow popupWindow;
    private ListView listView;
    private LinearLayout pop;
    private TextView tex_time_select;//筛选描述

    /**
     * Labels for the time-slot filter; the selected index is shown in tex_time_select and sent as
     * the request's type parameter.
     */
    private String[] time = new String[]{"全部", "空腹", "早餐后", "午餐前", "午餐后", "晚餐前", "晚餐后", "睡前", "凌晨"};

    /**
     * Index into time; 0, the first entry, also makes the connecting line transparent in
     * constructChartData.
     */
    private int timeSlot = 0;

    /**
     * Last parsed result per window, written only when a fresh response is accepted.
     */
    private List<GlucoseChartItem> today_list;
    private List<GlucoseChartItem> three_list;
    private List<GlucoseChartItem> thirty_list;

    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.glucose_line_chart_layout, container, false);
        // Later methods reach resources, the patient id and the HTTP context through
        // getCurrentActivity, so the host must be a GlucoseRecordActivity or this cast throws.
        setCurrentActivity((GlucoseRecordActivity) getActivity());
        return view;
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        // Read before initView, because initView ends by loading data and the request path embeds
        // patient_id.
        patient_id = getCurrentActivity().getPatient_id();
        initView(view);
    }

    private void initView(View view) {
        chart_group_tab = (RadioGroup) view.findViewById(R.id.chart_group_tab);
        today = (RadioButton) view.findViewById(R.id.today);
        three_day = (RadioButton) view.findViewById(R.id.three_day);
        thirty_day = (RadioButton) view.findViewById(R.id.thirty_day);
        tex_time_select = (TextView) view.findViewById(R.id.tex_time_select);
        tex_time_select.setText(time[timeSlot]);
        tex_time_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the popup's top-left corner under the filter label by adding the label's
                // height to its on-screen y.
                int[] location = new int[2];
                tex_time_select.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1] + tex_time_select.getHeight();
                showPopupWindow(x, y);
            }
        });
        chart_group_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.today:
                        current_type = today_type;
                        // setFlags replaces the whole flag set, so the underline flag alone drops
                        // anti-aliasing; setAntiAlias(true) adds it back. On the other buttons,
                        // setFlags(ANTI_ALIAS_FLAG) clears the underline the same way.
                        today.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                        today.getPaint().setAntiAlias(true);//抗锯齿
                        three_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        three_day.getPaint().setAntiAlias(true);//抗锯齿
                        thirty_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        thirty_day.getPaint().setAntiAlias(true);//抗锯齿
                        // Paint changes don't redraw on their own, so each button is invalidated.
                        today.invalidate();
                        three_day.invalidate();
                        thirty_day.invalidate();
                        generateDataLine(current_type);
                        break;
                    case R.id.three_day:
                        current_type = three_day_type;
                        three_day.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                        three_day.getPaint().setAntiAlias(true);//抗锯齿
                        today.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        today.getPaint().setAntiAlias(true);//抗锯齿
                        thirty_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        thirty_day.getPaint().setAntiAlias(true);//抗锯齿
                        today.invalidate();
                        three_day.invalidate();
                        thirty_day.invalidate();
                        generateDataLine(current_type);
                        break;
                    case R.id.thirty_day:
                        current_type = thirty_day_type;
                        thirty_day.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                        thirty_day.getPaint().setAntiAlias(true);//抗锯齿
                        three_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        three_day.getPaint().setAntiAlias(true);//抗锯齿
                        today.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        today.getPaint().setAntiAlias(true);//抗锯齿
                        today.invalidate();
                        three_day.invalidate();
                        thirty_day.invalidate();
                        generateDataLine(current_type);
                        break;
                    // Any unknown id is treated like the today tab.
                    default:
                        current_type = today_type;
                        today.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                        today.getPaint().setAntiAlias(true);//抗锯齿
                        three_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        three_day.getPaint().setAntiAlias(true);//抗锯齿
                        thirty_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
                        thirty_day.getPaint().setAntiAlias(true);//抗锯齿
                        today.invalidate();
                        three_day.invalidate();
                        thirty_day.invalidate();
                        generateDataLine(current_type);
                        break;
                }
            }
        });

        // The chart must be found and configured before generateDataLine, since a response writes
        // its data straight into lineChart.
        lineChart = (LineChart) view.findViewById(R.id.line_chart);
        //图表设置
        setLineChart();

        // Underlines the today button to match the default one-day load that follows.
        today.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        today.getPaint().setAntiAlias(true);//抗锯齿
        three_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
        three_day.getPaint().setAntiAlias(true);//抗锯齿
        thirty_day.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉下划线
        thirty_day.getPaint().setAntiAlias(true);//抗锯齿
        today.invalidate();
        three_day.invalidate();
        thirty_day.invalidate();
        generateDataLine(current_type);
    }

    private void setLineChart() {
        lineChart.setDescription(""); //设置描述说明
        lineChart.setDrawGridBackground(false); //不绘制网格背景

        lineChart.setNoDataText("患者还没有上传血糖数据！");
        lineChart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        lineChart.setInfoTextSize(DPIUtils.dip2px(16));
        //X轴设置
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);
        // Only a starting value; constructChartData resets the label spacing for each window.
        xAxis.setLabelsToSkip(24); //设置坐标间隔

        //Y轴设置
        YAxis leftAxis = lineChart.getAxisLeft();
        // The y range is fixed at 0 to 35, so readings above 35 fall outside the plot area.
        leftAxis.setAxisMaxValue(35f); //最大值
        leftAxis.setAxisMinValue(0f); //最小值
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawGridLines(false); //网格线
        leftAxis.setValueFormatter(new ChartValueFormatter());

        YAxis rightAxis = lineChart.getAxisRight();
        // Only the left axis carries values.
        rightAxis.setEnabled(false);
        lineChart.invalidate();

        // Plays a 750 ms horizontal reveal on the chart.
        lineChart.animateX(750);
    }

    /**
     * 依据当前Type加载不同的数据
     *
     * @param type
     */
    private void generateDataLine(int type) {
        // Each branch first fixes the time window and then requests it; any unexpected type falls
        // back to one day.
        switch (type) {
            case today_type:
                createDaysChart(1);
                loadGlucoseChartData();
                break;
            case three_day_type:
                createDaysChart(3);
                loadGlucoseChartData();
                break;
            case thirty_day_type:
                createDaysChart(30);
                loadGlucoseChartData();
                break;
            default:
                createDaysChart(1);
                loadGlucoseChartData();
                break;
        }
    }

    /**
     * Sets starttime to the midnight that begins the window and endtime to the next midnight after
     * today, both in seconds.
     */
    private void createDaysChart(int days) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting to a date-only string and parsing it back drops the time of day, leaving
            // today's local midnight. If parsing fails, the calendar keeps the current time, and
            // the window no longer starts at midnight.
            calendar.setTime(sdf.parse(sdf.format(new Date())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Example for days = 3 with today's midnight T: endtime = T + 1 day, then starttime = T −
        // 2 days, giving a 72-hour window that includes all of today.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        endtime = calendar.getTimeInMillis() / 1000;
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        starttime = calendar.getTimeInMillis() / 1000;
    }

    /**
     * Builds one data set from the readings and replaces the chart's data. A null or empty list
     * still yields an empty set, so the chart clears instead of keeping stale points.
     */
    private void constructChartData(List<GlucoseChartItem> item_list, String title) {
        List<Entry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (item_list != null && !item_list.isEmpty()) {
            for (int i = 0; i < item_list.size(); i++) {
                GlucoseChartItem item = item_list.get(i);
                // Turns a reading's timestamp into an hour index from the window start; the cast
                // applies before the divisions, which truncate. A reading 5400 s after starttime
                // gets 5400 / 3600 = 1, the second x label.
                int offset = (int) (item.getTimestamp() - starttime) / 60 / 60;
                entries.add(new Entry((float) item.getValue(), offset));

                // One colour per entry, in the same order: level below 3 is low, above 3 is high,
                // exactly 3 is normal.
                if (item.getLevel() < 3) {
                    colors.add(getCurrentActivity().getResources().getColor(R.color.low_level_color));
                } else if (item.getLevel() > 3) {
                    colors.add(getCurrentActivity().getResources().getColor(R.color.high_level_color));
                } else {
                    colors.add(getCurrentActivity().getResources().getColor(R.color.normal_level_color));
                }
            }
        }

        //血糖曲线
        LineDataSet dataSet = new LineDataSet(entries, title);
        dataSet.setCircleColors(colors);
        dataSet.setDrawCircleHole(false);
        dataSet.setLineWidth(1.5f);
        dataSet.setCircleSize(2.5f);
        dataSet.setHighLightColor(Color.rgb(244, 117, 117));
        dataSet.setDrawValues(true);
        dataSet.setValueFormatter(new ChartValueFormatter());
        // With the first filter entry selected, the connecting line is transparent so only the
        // coloured dots show; any specific slot draws a red line.
        if (timeSlot == 0) {
            dataSet.setColor(Color.TRANSPARENT);
        } else {
            dataSet.setColor(Color.RED);
        }

        // The x labels are one per hour across the whole window, so the hour offsets above index
        // directly into them.
        LineData lineData = new LineData(getXvaluesStartEnd(starttime, endtime), dataSet);

        lineChart.setData(lineData);
        // With one label per hour, skipping 2 shows every third hour on the one-day view, skipping
        // 23 shows one label per day on the three-day view, and skipping 167 shows one per week on
        // the thirty-day view.
        switch (current_type) {
            case today_type:
                //X轴设置
                lineChart.getXAxis().setLabelsToSkip(2); //设置坐标间隔
                break;
            case three_day_type:
                lineChart.getXAxis().setLabelsToSkip(23);
                break;
            case thirty_day_type:
                lineChart.getXAxis().setLabelsToSkip(167);
                break;
            default:
                //X轴设置
                lineChart.getXAxis().setLabelsToSkip(2); //设置坐标间隔
                break;
        }
        lineChart.invalidate();
    }

    private void loadGlucoseChartData() {
        // Snapshot of the selection at send time; onEnd compares these with the live fields before
        // using the result.
        final int reqType = current_type;
        final int reqSlot = timeSlot;
        final long reqStart = starttime;
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int totalsize, int transfersize) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A null result or missing JSON object is dropped silently, like a stale response.
                if (reqType == current_type && reqSlot == timeSlot && reqStart == starttime
                        && httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    // The data is read only when success is 0.
                    if (success == 0) {
                        JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            List<GlucoseChartItem> item_list = gson.fromJson(data.toString(), new TypeToken<List<GlucoseChartItem>>() {
                            }.getType());

                            // The list is filed under the type the request was sent for; a
                            // response for an earlier tab, time slot or range is ignored. The chart is redrawn only when
                            // success is 0 and data is present. An empty array still redraws an
                            // empty data set.
                            switch (current_type) {
                                case today_type:
                                    today_list = item_list;
                                    constructChartData(today_list, "最近1天血糖曲线");
                                    break;
                                case three_day_type:
                                    three_list = item_list;
                                    constructChartData(three_list, "最近3天血糖曲线");
                                    break;
                                case thirty_day_type:
                                    thirty_list = item_list;
                                    constructChartData(thirty_list, "最近30天血糖曲线");
                                    break;
                                default:
                                    today_list = item_list;
                                    constructChartData(today_list, "最近1天血糖曲线");
                                    break;
                            }

                        }
                    }
                }
            }

            // Failures are ignored, so the chart keeps whatever it showed before.
            @Override
            public void onError(HttpError httpError) {
            }
        };

        HttpSetting httpSetting = new HttpSetting();
        // Uses the starttime and endtime fields as they are now, so createDaysChart must run
        // before this; timeSlot is sent as type.
        httpSetting.setFunctionId("patients/" + patient_id + "/records/chart?starttime=" + starttime + "&endtime=" + endtime + "&type=" + timeSlot);
        httpSetting.setUrl("https://api.glucose.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Returns one label per hour from start up to end, 24 at a time. For whole-day windows the
     * count is days × 24, e.g. 72 labels for three days.
     */
    private ArrayList<String> getXvaluesStartEnd(long start, long end) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("M.d");
        SimpleDateFormat sdf2 = new SimpleDateFormat("H:mm");

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(new Date(start * 1000));
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(new Date(end * 1000));

        ArrayList<String> xVals = new ArrayList<>();

        // Each pass adds a full day of labels; the loop ends once the calendar has reached end.
        while (calendarStart.before(calendarEnd)) {
            for (int i = 0; i < 24; i++) {
                if (i == 0) {
                    // The first hour of each day gets a month.day label on the multi-day views;
                    // the one-day view keeps the hour format, and every other hour is shown as
                    // hours and minutes.
                    if (current_type == today_type) {
                        xVals.add(sdf2.format(calendarStart.getTime()));
                    } else {
                        xVals.add(sdf1.format(calendarStart.getTime()));
                    }
                } else {
                    xVals.add(sdf2.format(calendarStart.getTime()));
                }
                // Advances by one hour per label, matching the hourly offsets that
                // constructChartData computes.
                calendarStart.add(Calendar.HOUR_OF_DAY, 1);
            }
        }

        return xVals;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds a new popup on each click; x and y are screen coordinates used with top-left gravity.
     */
    public void showPopupWindow(int x, int y) {
        // 加载popupWindow的布局文件
        pop = (LinearLayout) LayoutInflater.from(getCurrentActivity()).inflate(R.layout.dialog_popwindow, null);
        listView = (ListView) pop.findViewById(R.id.lv_dialog);

        ArrayAdapter btnadapter = new ArrayAdapter(getCurrentActivity(), R.layout.dialog_popwindow_text, R.id.tv_text, time);

        listView.setAdapter(btnadapter);
        popupWindow = new PopupWindow(getCurrentActivity());
        // A background drawable is set along with outside-touchable, so a tap outside closes the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is one third of the display width; its height comes from listviewHeight, which
        // needs the adapter to be set first.
        popupWindow.setWidth(getCurrentActivity().getWindowManager().getDefaultDisplay().getWidth() / 3);
        popupWindow.setHeight(listviewHeight());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(pop);// 设置要显示的视图
        popupWindow.showAtLocation(tex_time_select, Gravity.TOP + Gravity.LEFT, x, y);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen slot, updates the label, closes the popup and reloads the
                // current window with the new filter.
                timeSlot = position;
                tex_time_select.setText(time[position]);
                popupWindow.dismiss();
                popupWindow = null;
                generateDataLine(current_type);
            }
        });
    }

    /**
     * 设置listview的高度，使得listview显示全部条目
     */
    private int listviewHeight() {
        // Returns 600 px if no adapter is set; in showPopupWindow the adapter is always set before
        // this is called.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 600;
        }
        // 计算出所有的条目的高度
        int totalHeight = 0;
        // Measures only the first row with unspecified constraints and assumes every row is the
        // same height.
        View listItem = listAdapter.getView(0, null, listView);
        listItem.measure(0, 0); // 计算子项View 的宽高
        int measuredHeight = listItem.getMeasuredHeight(); // 单个子项的高度
        // Example: a 120 px row gives 120 × 9 entries = 1080 px, enough to show the whole list
        // without scrolling.
        totalHeight += measuredHeight * time.length;
        return totalHeight;
    }
}
