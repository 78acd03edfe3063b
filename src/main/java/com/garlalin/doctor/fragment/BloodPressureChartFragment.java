/*
 * Shows a patient's blood pressure readings as line charts in two tabs, morning and day, each with
 * a week, a month and a year chart. init reads the patient id, binds the views, styles all six
 * charts and calls setDefault, which selects the current tab and either fetches its data or draws
 * it. Tab clicks go through change_view, which swaps the underline and the visible layout and
 * fetches a type only when nothing is cached for it. loadData requests one type over HTTP, caches
 * the parsed BloodPressureChartInfo in morning_info or day_info, and passes it to setChartView,
 * which builds date labels and fills that type's three charts. The cached info fields and the
 * morning_init/day_init flags together decide whether a tab needs a fetch, a redraw or nothing.
 */
package com.garlalin.doctor.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.BloodPressureActivity;
import com.garlalin.doctor.bean.BloodPressureChartInfo;
import com.garlalin.doctor.bean.BloodPressureInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodPressureChartFragment extends BloodPressureBaseFragment {

    /**
     * Read once in init from the host activity and embedded in the request path that loadData
     * builds.
     */
    private int patient_id;
    private RadioButton morning_chart, day_chart;
    private RadioGroup chart_group_tab;
    private LineChart morning_week_chart, morning_month_chart, morning_year_chart;
    private LineChart day_week_chart, day_month_chart, day_year_chart;
    private LinearLayout morning_chart_ly, day_chart_ly;
    /**
     * Selected tab, holding either morning_type or day_type; it stays null until setDefault first
     * assigns it, so change_view depends on setDefault having run before any tab click.
     */
    private String current_type;
    /**
     * These two strings act as tab keys and also as the acktype query value sent by loadData, so
     * changing them changes the request.
     */
    private final String morning_type = "morning";
    private final String day_type = "day";
    /**
     * Parsed response for one type; null means that type has not been fetched successfully yet,
     * which makes setDefault and change_view call loadData instead of drawing.
     */
    private BloodPressureChartInfo morning_info;
    private BloodPressureChartInfo day_info;
    /**
     * Set to true once setChartView has filled that type's charts in the current view hierarchy;
     * when info is cached but the flag is false, the tab is redrawn from the cache with no new
     * request.
     */
    private boolean morning_init = false;
    private boolean day_init = false;

    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.blood_pressure_chart_layout, container, false);
        // The cast requires the host to be a BloodPressureActivity; init later reads the patient
        // id through this stored reference.
        setCurrentActivity((BloodPressureActivity) getActivity());
        return view;
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        // A newly inflated view has empty charts, so both flags are cleared; if info is already
        // cached, setDefault then redraws it instead of treating the tab as drawn.
        morning_init = false;
        day_init = false;
        patient_id = getCurrentActivity().getPatient_id();
        initView(view);
    }

    /**
     * Assigns every chart and tab field; confirgChartView and setDefault, both called at the end,
     * dereference them.
     */
    private void initView(View view) {
        chart_group_tab = (RadioGroup) view.findViewById(R.id.chart_group_tab);
        morning_chart = (RadioButton) view.findViewById(R.id.morning_chart);
        day_chart = (RadioButton) view.findViewById(R.id.day_chart);
        morning_chart_ly = (LinearLayout) view.findViewById(R.id.morning_chart_ly);
        day_chart_ly = (LinearLayout) view.findViewById(R.id.day_chart_ly);
        // morning
        morning_week_chart = (LineChart) view.findViewById(R.id.morning_week_chart);
        morning_month_chart = (LineChart) view.findViewById(R.id.morning_month_chart);
        morning_year_chart = (LineChart) view.findViewById(R.id.morning_year_chart);
        // day
        day_week_chart = (LineChart) view.findViewById(R.id.day_week_chart);
        day_month_chart = (LineChart) view.findViewById(R.id.day_month_chart);
        day_year_chart = (LineChart) view.findViewById(R.id.day_year_chart);

        // Listeners sit on the buttons, not on the RadioGroup; change_view ignores a click on the
        // tab that is already current.
        morning_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change_view(morning_type);
            }
        });
        day_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change_view(day_type);
            }
        });
        // Styling has to come before setDefault, because setDefault may draw cached data straight
        // into these charts.
        confirgChartView();
        setDefault();
    }

    /**
     * Gives all six charts one style: a bottom x axis without grid lines, only a left y axis with
     * a floor of 40 and seven labels, and the same two reference lines. Only the month and year
     * charts thin their x labels through setLabelsToSkip.
     */
    private void confirgChartView() {

        // The same two LimitLine objects are added to every chart's left axis, so changing their
        // colour, width or value here changes all six charts.
        LimitLine systolic_limit = new LimitLine(135f, "收缩压(135)");
        systolic_limit.setLineWidth(4f);
        systolic_limit.setLineColor(getCurrentActivity().getResources().getColor(R.color.limit_line));
        systolic_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        systolic_limit.setTextSize(10f);
        systolic_limit.setTextColor(getCurrentActivity().getResources().getColor(R.color.limit_text_color));

        // Its label sits below the line while the systolic label sits above, so the two labels do
        // not stack on each other.
        LimitLine diastolic_limit = new LimitLine(85f, "舒张压(85)");
        diastolic_limit.setLineWidth(4f);
        diastolic_limit.setLineColor(getCurrentActivity().getResources().getColor(R.color.limit_line));
        diastolic_limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        diastolic_limit.setTextSize(10f);
        diastolic_limit.setTextColor(getCurrentActivity().getResources().getColor(R.color.limit_text_color));

        // no data view text
        morning_week_chart.setNoDataText("患者还没有上传血压数据！");
        morning_week_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        morning_week_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        morning_week_chart.setDrawGridBackground(false);
        // x轴
        XAxis morning_week_xAxis = morning_week_chart.getXAxis();
        morning_week_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        morning_week_xAxis.setDrawGridLines(false);
        morning_week_xAxis.setDrawAxisLine(true);
        morning_week_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        morning_week_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        // Keeps the first and last x labels inside the chart bounds instead of centred on their
        // points.
        morning_week_xAxis.setAvoidFirstLastClipping(true);
        // y轴
        YAxis morning_week_leftAxis = morning_week_chart.getAxisLeft();
        morning_week_leftAxis.setLabelCount(7, false);
        // With this minimum and startAtZero false, the y axis begins at 40 rather than 0.
        morning_week_leftAxis.setAxisMinValue(40);
        morning_week_leftAxis.addLimitLine(systolic_limit);
        morning_week_leftAxis.addLimitLine(diastolic_limit);
        morning_week_leftAxis.setStartAtZero(false);
        morning_week_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        morning_week_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis morning_week_rightAxis = morning_week_chart.getAxisRight();
        //禁用右侧y轴
        morning_week_rightAxis.setEnabled(false);
        // An empty description removes the library's default description text from the chart.
        morning_week_chart.setDescription("");
        // Only the morning week chart turns auto-scaling off explicitly; the other five keep the
        // library default.
        morning_week_chart.setAutoScaleMinMaxEnabled(false);

        // no data view text
        morning_month_chart.setNoDataText("患者还没有上传血压数据！");
        morning_month_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        morning_month_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        morning_month_chart.setDrawGridBackground(false);
        // x轴
        XAxis morning_month_xAxis = morning_month_chart.getXAxis();
        morning_month_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        morning_month_xAxis.setDrawGridLines(false);
        morning_month_xAxis.setDrawAxisLine(true);
        // The month chart has 32 date labels, and skipping 4 between drawn ones shows roughly
        // every fifth date; the week chart's 8 labels are all shown.
        morning_month_xAxis.setLabelsToSkip(4);
        morning_month_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        morning_month_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        morning_month_xAxis.setAvoidFirstLastClipping(true);
        // y轴
        YAxis morning_month_leftAxis = morning_month_chart.getAxisLeft();
        morning_month_leftAxis.setLabelCount(7, false);
        morning_month_leftAxis.setAxisMinValue(40);
        morning_month_leftAxis.addLimitLine(systolic_limit);
        morning_month_leftAxis.addLimitLine(diastolic_limit);
        morning_month_leftAxis.setStartAtZero(false);
        morning_month_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        morning_month_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis morning_month_rightAxis = morning_month_chart.getAxisRight();
        //禁用右侧y轴
        morning_month_rightAxis.setEnabled(false);
        morning_month_chart.setDescription("");

        // no data view text
        morning_year_chart.setNoDataText("患者还没有上传血压数据！");
        morning_year_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        morning_year_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        morning_year_chart.setDrawGridBackground(false);
        // x轴
        XAxis morning_year_xAxis = morning_year_chart.getXAxis();
        morning_year_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        morning_year_xAxis.setDrawGridLines(false);
        morning_year_xAxis.setDrawAxisLine(true);
        // Skipping 2 of the 13 month labels between drawn ones shows every third month.
        morning_year_xAxis.setLabelsToSkip(2);
        morning_year_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        morning_year_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        morning_year_xAxis.setDrawAxisLine(true);
        morning_year_xAxis.setDrawLabels(true);
        morning_year_xAxis.setAvoidFirstLastClipping(true);
        // y轴
        YAxis morning_year_leftAxis = morning_year_chart.getAxisLeft();
        morning_year_leftAxis.setLabelCount(7, false);
        morning_year_leftAxis.setAxisMinValue(40);
        morning_year_leftAxis.addLimitLine(systolic_limit);
        morning_year_leftAxis.addLimitLine(diastolic_limit);
        morning_year_leftAxis.setStartAtZero(false);
        morning_year_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        morning_year_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis morning_year_rightAxis = morning_year_chart.getAxisRight();
        //禁用右侧y轴
        morning_year_rightAxis.setEnabled(false);
        morning_year_chart.setDescription("");

        // no data view text
        day_week_chart.setNoDataText("患者还没有上传血压数据！");
        day_week_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        day_week_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        day_week_chart.setDrawGridBackground(false);
        // x轴
        XAxis day_week_xAxis = day_week_chart.getXAxis();
        day_week_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        day_week_xAxis.setDrawGridLines(false);
        day_week_xAxis.setDrawAxisLine(true);
        day_week_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        day_week_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        day_week_xAxis.setAvoidFirstLastClipping(true);
        // y轴
        YAxis day_week_leftAxis = day_week_chart.getAxisLeft();
        day_week_leftAxis.setLabelCount(7, false);
        day_week_leftAxis.setAxisMinValue(40);
        day_week_leftAxis.addLimitLine(systolic_limit);
        day_week_leftAxis.addLimitLine(diastolic_limit);
        day_week_leftAxis.setStartAtZero(false);
        day_week_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        day_week_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis day_week_rightAxis = day_week_chart.getAxisRight();
        //禁用右侧y轴
        day_week_rightAxis.setEnabled(false);
        day_week_chart.setDescription("");


        // no data view text
        day_month_chart.setNoDataText("患者还没有上传血压数据！");
        day_month_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        day_month_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        day_month_chart.setDrawGridBackground(false);

        // x轴
        XAxis day_month_xAxis = day_month_chart.getXAxis();
        day_month_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        day_month_xAxis.setDrawGridLines(false);
        day_month_xAxis.setDrawAxisLine(true);
        day_month_xAxis.setLabelsToSkip(4);
        day_month_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        day_month_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        day_month_xAxis.setAvoidFirstLastClipping(true);

        // y轴
        YAxis day_month_leftAxis = day_month_chart.getAxisLeft();
        day_month_leftAxis.setLabelCount(7, false);
        day_month_leftAxis.setAxisMinValue(40);
        day_month_leftAxis.addLimitLine(systolic_limit);
        day_month_leftAxis.addLimitLine(diastolic_limit);
        day_month_leftAxis.setStartAtZero(false);
        day_month_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        day_month_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis day_month_rightAxis = day_month_chart.getAxisRight();
        //禁用右侧y轴
        day_month_rightAxis.setEnabled(false);
        day_month_chart.setDescription("");

        // no data view text
        day_year_chart.setNoDataText("患者还没有上传血压数据！");
        day_year_chart.setInfoColor(getCurrentActivity().getResources().getColor(R.color.hint_text_color));
        day_year_chart.setInfoTextSize(DPIUtils.dip2px(16));
        // background color
        day_year_chart.setDrawGridBackground(false);
        // x轴
        XAxis day_year_xAxis = day_year_chart.getXAxis();
        day_year_xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        day_year_xAxis.setDrawGridLines(false);
        day_year_xAxis.setDrawAxisLine(true);
        // The day year chart skips one label where the morning year chart skips two, so it shows
        // every second month.
        day_year_xAxis.setLabelsToSkip(1);
        day_year_xAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.x_text_color));
        day_year_xAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.x_axis_color));
        day_year_xAxis.setAvoidFirstLastClipping(true);
        // y轴
        YAxis day_year_leftAxis = day_year_chart.getAxisLeft();
        day_year_leftAxis.setLabelCount(7, false);
        day_year_leftAxis.setAxisMinValue(40);
        day_year_leftAxis.addLimitLine(systolic_limit);
        day_year_leftAxis.addLimitLine(diastolic_limit);
        day_year_leftAxis.setStartAtZero(false);
        day_year_leftAxis.setTextColor(getCurrentActivity().getResources().getColor(R.color.y_text_color));
        day_year_leftAxis.setAxisLineColor(getCurrentActivity().getResources().getColor(R.color.y_axis_color));
        YAxis day_year_rightAxis = day_year_chart.getAxisRight();
        //禁用右侧y轴
        day_year_rightAxis.setEnabled(false);
        day_year_chart.setDescription("");

    }

    /**
     * Selects the tab in current_type, treating null as morning on first run. With nothing cached
     * it resets both drawn flags and fetches; with cached info not yet drawn it redraws; otherwise
     * it only restores visibility and tab styling.
     */
    private void setDefault() {
        if (current_type == null || current_type.equals(morning_type)) {
            morning_chart_ly.setVisibility(View.VISIBLE);
            day_chart_ly.setVisibility(View.GONE);
            // check() changes the group selection programmatically and does not fire the buttons'
            // click listeners, so change_view is not re-entered.
            chart_group_tab.check(R.id.morning_chart);
            // setFlags replaces all flags, so underlining the selected tab drops anti-aliasing
            // until setAntiAlias restores it.
            // The other tab's underline is cleared the same way.
            morning_chart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            morning_chart.getPaint().setAntiAlias(true);
            day_chart.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            day_chart.getPaint().setAntiAlias(true);
            morning_chart.invalidate();
            day_chart.invalidate();
            current_type = morning_type;
            // Only the selected type is fetched here; the other tab's data is requested later by
            // change_view when that tab is first opened.
            if (morning_info == null) {
                morning_init = false;
                day_init = false;
                loadData(morning_type);
            } else if (!morning_init) {
                setChartView(morning_type, morning_info);
            }
        } else {
            // This branch runs when current_type is day_type, the only other value ever assigned,
            // so current_type needs no assignment here.
            morning_chart_ly.setVisibility(View.GONE);
            day_chart_ly.setVisibility(View.VISIBLE);
            chart_group_tab.check(R.id.day_chart);
            day_chart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            day_chart.getPaint().setAntiAlias(true);
            morning_chart.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            morning_chart.getPaint().setAntiAlias(true);
            morning_chart.invalidate();
            day_chart.invalidate();
            if (day_info == null) {
                morning_init = false;
                day_init = false;
                loadData(day_type);
            } else if (!day_init) {
                // Cached but not drawn into the current views, as happens after init cleared the
                // flags.
                setChartView(day_type, day_info);
            }

        }
    }

    /**
     * Switches tabs only when the clicked type differs from current_type, so repeated clicks on
     * the selected tab neither refetch nor redraw. Unlike setDefault, a fetch here clears only the
     * clicked type's drawn flag and leaves the other tab marked as drawn.
     */
    private void change_view(String type) {
        if (morning_type.equals(type)) {
            // current_type is non-null here because setDefault assigned it during init.
            if (!current_type.equals(type)) {
                morning_chart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                morning_chart.getPaint().setAntiAlias(true);
                day_chart.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                day_chart.getPaint().setAntiAlias(true);
                morning_chart.invalidate();
                day_chart.invalidate();
                // Updated before any fetch or redraw, because setChartView compares against it to
                // decide whether to reveal this tab's layout.
                current_type = type;
                morning_chart_ly.setVisibility(View.VISIBLE);
                day_chart_ly.setVisibility(View.GONE);
                // A failed fetch leaves the info null, so the next switch to this tab requests it
                // again; once cached, later switches only redraw if needed.
                if (morning_info == null) {
                    morning_init = false;
                    loadData(type);
                } else if (!morning_init) {
                    setChartView(type, morning_info);
                }
            }
        } else if (day_type.equals(type)) {
            if (!current_type.equals(type)) {
                // Mirror of the morning branch with the underline moved to the day tab.
                morning_chart.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                morning_chart.getPaint().setAntiAlias(true);
                day_chart.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                day_chart.getPaint().setAntiAlias(true);
                day_chart.invalidate();
                morning_chart.invalidate();
                current_type = type;
                morning_chart_ly.setVisibility(View.GONE);
                day_chart_ly.setVisibility(View.VISIBLE);
                if (day_info == null) {
                    day_init = false;
                    loadData(type);
                } else if (!day_init) {
                    setChartView(type, day_info);
                }
            }
        }
    }

    /**
     * Requests the combined chart data for one type. The type is captured by the callback, so the
     * response goes to the right cache and charts even if the user changed tabs while it was in
     * flight.
     */
    private void loadData(final String type) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A null result or body ends with no toast. Only a nonzero success code, a
                // missing data object, a parse failure and onError are shown to the user.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    // A code of 0 means a usable response; any other value shows the server's
                    // message as a toast and caches nothing.
                    int success = jSONObjectProxy.getIntOrNull("success");//0为正确返回
                    String message = jSONObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        // If the code is 0 but the data object is missing, the server message is
                        // shown instead and nothing is cached.
                        JSONObjectProxy dataObject = jSONObjectProxy.getJSONObjectOrNull("data");
                        if (dataObject != null) {
                            Gson gson = new Gson();

                            // Only a null result from Gson reaches the parse-error toast; on
                            // success the info is cached before drawing, so later tab switches
                            // reuse it without a request.
                            BloodPressureChartInfo info = gson.fromJson(dataObject.toString(),
                                    new TypeToken<BloodPressureChartInfo>() {
                                    }.getType());
                            if (info != null) {
                                if (morning_type.equals(type)) {
                                    morning_info = info;
                                } else if (day_type.equals(type)) {
                                    day_info = info;
                                }
                                // Runs even when this type is no longer the current tab; the
                                // hidden charts are filled and marked drawn, so switching to them
                                // later needs no redraw.
                                setChartView(type, info);
                            } else {
                                Toast.makeText(getActivity(), "解析出错", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    }

                }
            }

            @Override
            public void onError(HttpError httpError) {
                // A network failure leaves the cached info null, so the next setDefault or tab
                // switch for this type retries the request.
                Toast.makeText(getActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, int max) {
            }
        };
        HttpSetting httpSetting = new HttpSetting();
        // For patient 12 and morning this forms
        // patients/12/hypertensions/combined_chart?acktype=morning, appended to the base URL.
        httpSetting.setFunctionId("patients/" + patient_id + "/hypertensions/combined_chart?acktype=" + type);
        httpSetting.setUrl("https://api.health.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Fills one type's week, month and year charts from info. It first builds two label lists from
     * today's date: year_months with 13 month labels and months_date with 32 day labels. Each
     * series item is then placed at an x index given by its position in the list.
     */
    private void setChartView(String type, BloodPressureChartInfo info) {
        // Marks this type as drawn and, if it is the selected tab, makes its layout the visible one.
        if (morning_type.equals(type)) {
            morning_init = true;
            // A response for a tab the user has left must not reveal its layout over the one now
            // selected.
            if (type.equals(current_type)) {
                morning_chart_ly.setVisibility(View.VISIBLE);
                day_chart_ly.setVisibility(View.GONE);
            }
        } else if (day_type.equals(type)) {
            day_init = true;
            if (type.equals(current_type)) {
                morning_chart_ly.setVisibility(View.GONE);
                day_chart_ly.setVisibility(View.VISIBLE);
            }
        }

        // year_months runs from the current month backwards and months_date from tomorrow
        // backwards; both are reversed when copied into chart labels, so time runs left to right.
        ArrayList<String> year_months = new ArrayList<>();
        ArrayList<String> months_date = new ArrayList<>();
        // Labels use a two-digit month and day separated by a dot.
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // two-digit number of the previous year
        int year = calendar.get(Calendar.YEAR) - 2001;
        int month = calendar.get(Calendar.MONTH) + 1;
        int t = 0;
        // Walks back 12 months from the current one. Months still in this year get only the month
        // number; once t drops to 0 or below, 12 is added and the year prefix appears. With month
        // 3 this gives 3月, 2月, 1月, then Y年12月 down to Y年4月, leaving t at 4.
        for (int i = 0; i < 12; i++) {
            t = month - i;
            if (t > 0) {
                year_months.add(t + "月");
            } else {
                t = t + 12;
                year_months.add(year + "年" + t + "月");
            }
        }

        // Adds a 13th label one month before the last one, so the axis reaches the same month a
        // year back. With month 3, t goes from 4 to 3, giving Y年3月. With month 12 the loop ends at
        // t = 1 with no prefix, so this sets t to 12 and adds Y年12月.
        if (t > 1) {
            t = t - 1;
        } else {
            t = 12;
        }
        year_months.add(year + "年" + t + "月");
        // Index 0 holds tomorrow and index 1 today; the calendar is reset to now before each step
        // because the earlier one-day shift would otherwise carry over.
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date date = calendar.getTime();
        String ss = sdf.format(date);
        months_date.add(ss);
        calendar.setTime(new Date());
        date = calendar.getTime();
        ss = sdf.format(date);
        months_date.add(ss);
        // Thirty further steps back fill indices 2 to 31, so index k is k - 1 days before today
        // and the list holds 32 labels.
        for (int i = 1; i < 31; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            date = calendar.getTime();
            ss = sdf.format(date);
            months_date.add(ss);
        }

        // A chart whose list is null or empty is skipped rather than cleared, so it keeps whatever
        // data it already had.
        if (info != null) {
            //设置week chart
            if (info.getWeek() != null && info.getWeek().size() > 0) {
                List<BloodPressureInfo> weeks = info.getWeek();
                ArrayList<String> week_xVals = new ArrayList<>();
                // Indices 7 down to 0 give 8 labels, from six days ago through today to tomorrow,
                // oldest first.
                for (int i = 7; i >= 0; i--) {
                    week_xVals.add(months_date.get(i));
                }

                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                ArrayList<Entry> diastolic_values = new ArrayList<Entry>();
                // weeks.get(i) goes to x index i, so the first item sits on the label six days
                // ago; a reading of zero or less is skipped but its index stays reserved, which
                // leaves a gap in the line.
                for (int i = 0; i < weeks.size(); i++) {
                    if (weeks.get(i).getDbp() > 0) {
                        diastolic_values.add(new Entry(weeks.get(i).getDbp(), i));
                    }
                }
                // Both series share the same colours and widths and differ only by their legend
                // label.
                LineDataSet diastolicDataSet = new LineDataSet(diastolic_values, "舒张压");
                diastolicDataSet.setLineWidth(2.5f);
                diastolicDataSet.setCircleSize(4f);
                diastolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                diastolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(diastolicDataSet);

                ArrayList<Entry> systolic_values = new ArrayList<Entry>();
                for (int i = 0; i < weeks.size(); i++) {
                    if (weeks.get(i).getSbp() > 0) {
                        systolic_values.add(new Entry(weeks.get(i).getSbp(), i));
                    }
                }
                LineDataSet systolicDataSet = new LineDataSet(systolic_values, "收缩压");
                systolicDataSet.setLineWidth(2.5f);
                systolicDataSet.setCircleSize(4f);
                systolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                systolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(systolicDataSet);
                // Pairs the labels with both datasets; only the chart of the requested type
                // receives it, and invalidate redraws it.
                LineData data = new LineData(week_xVals, dataSets);
                if (morning_type.equals(type)) {
                    morning_week_chart.setData(data);
                    morning_week_chart.invalidate();
                } else if (day_type.equals(type)) {
                    day_week_chart.setData(data);
                    day_week_chart.invalidate();
                }
            }

            if (info.getMonth() != null && info.getMonth().size() > 0) {
                List<BloodPressureInfo> months = info.getMonth();
                ArrayList<String> month_xVals = new ArrayList<>();
                // All 32 labels reversed: 30 days ago on the left to tomorrow on the right.
                for (int i = months_date.size() - 1; i >= 0; i--) {
                    month_xVals.add(months_date.get(i));
                }

                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                ArrayList<Entry> diastolic_values = new ArrayList<Entry>();
                for (int i = 0; i < months.size(); i++) {
                    if (months.get(i).getDbp() > 0) {
                        // Month items are offset by one: months.get(i) lands on x index i + 1, the
                        // label 29 - i days before today, so item 0 sits 29 days back and item 29
                        // on today.
                        diastolic_values.add(new Entry(months.get(i).getDbp(), i + 1));
                    }
                }
                LineDataSet diastolicDataSet = new LineDataSet(diastolic_values, "舒张压");
                diastolicDataSet.setLineWidth(2.5f);
                diastolicDataSet.setCircleSize(4f);
                diastolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                diastolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(diastolicDataSet);

                ArrayList<Entry> systolic_values = new ArrayList<Entry>();
                for (int i = 0; i < months.size(); i++) {
                    if (months.get(i).getSbp() > 0) {
                        systolic_values.add(new Entry(months.get(i).getSbp(), i + 1));
                    }
                }
                LineDataSet systolicDataSet = new LineDataSet(systolic_values, "收缩压");
                systolicDataSet.setLineWidth(2.5f);
                systolicDataSet.setCircleSize(4f);
                systolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                systolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(systolicDataSet);
                LineData data = new LineData(month_xVals, dataSets);

                if (morning_type.equals(type)) {
                    morning_month_chart.setData(data);
                    morning_month_chart.invalidate();
                } else if (day_type.equals(type)) {
                    day_month_chart.setData(data);
                    day_month_chart.invalidate();
                }
            }
            if (info.getYear() != null && info.getYear().size() > 0) {
                List<BloodPressureInfo> years = info.getYear();
                ArrayList<String> year_xVals = new ArrayList<>();
                // Reversed, the 13 month labels run from the same month last year on the left to
                // the current month on the right.
                for (int i = year_months.size() - 1; i >= 0; i--) {
                    year_xVals.add(year_months.get(i));
                }
                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                ArrayList<Entry> diastolic_values = new ArrayList<Entry>();
                for (int i = 0; i < years.size(); i++) {
                    if (years.get(i).getDbp() > 0) {
                        // Year items are offset by one as well: years.get(i) lands on x index i +
                        // 1, so item 0 sits on the second-oldest month and item 11 on the current
                        // month.
                        diastolic_values.add(new Entry(years.get(i).getDbp(), i + 1));
                    }
                }
                LineDataSet diastolicDataSet = new LineDataSet(diastolic_values, "舒张压");
                diastolicDataSet.setLineWidth(2.5f);
                diastolicDataSet.setCircleSize(4f);
                diastolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                diastolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                diastolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(diastolicDataSet);

                ArrayList<Entry> systolic_values = new ArrayList<Entry>();
                for (int i = 0; i < years.size(); i++) {
                    if (years.get(i).getSbp() > 0) {
                        systolic_values.add(new Entry(years.get(i).getSbp(), i + 1));
                    }
                }
                LineDataSet systolicDataSet = new LineDataSet(systolic_values, "收缩压");
                systolicDataSet.setLineWidth(2.5f);
                systolicDataSet.setCircleSize(4f);
                systolicDataSet.setCircleColorHole(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setColor(getCurrentActivity().getResources().getColor(R.color.broken_line_color));
                systolicDataSet.setCircleColor(getCurrentActivity().getResources().getColor(R.color.circle_color));
                systolicDataSet.setValueTextColor(getCurrentActivity().getResources().getColor(R.color.value_text_color));
                dataSets.add(systolicDataSet);
                LineData data = new LineData(year_xVals, dataSets);
                // Only the requested type's year chart changes; the other tab's charts keep their
                // data.
                if (morning_type.equals(type)) {
                    morning_year_chart.setData(data);
                    morning_year_chart.invalidate();
                } else if (day_type.equals(type)) {
                    day_year_chart.setData(data);
                    day_year_chart.invalidate();
                }

            }
        }
    }

}
