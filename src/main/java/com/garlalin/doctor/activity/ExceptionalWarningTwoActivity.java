/*
 * Lists the past alert dates for one device type and opens a detail screen for a tapped date. The
 * device extra from the launching intent is read in init and used twice: in the query of the
 * history request and as an extra for the detail screen. initView sets up a non-pullable XListView
 * with its adapter and shows a retry view when no network is found. loadExceptionalWaringData
 * fetches the list, parses it with Gson into datas, and switches between the list and the no-data
 * view.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ExceptionalWarningTwoAdapter;
import com.garlalin.doctor.bean.ExceptionalWarningDateInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class ExceptionalWarningTwoActivity extends BaseActivity {
    private RelativeLayout no_network_refresh;
    private RelativeLayout no_data_view;
    private XListView exceptional_warning_two_list;
    /**
     * Holds the last parsed list and stays null until a load with a data array succeeds; onError
     * checks it to decide whether to hide the retry view.
     */
    private List<ExceptionalWarningDateInfo> datas;
    private String device;
    private ExceptionalWarningTwoAdapter exceptionalWarningTwoAdapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_exceptional_warning_two);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Read once, before the first load; the same value is put into the request query and
        // passed to every detail screen opened from here.
        device = getIntent().getStringExtra("device");
        setTitleText(R.string.exceptional_warning);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        loadExceptionalWaringData(true);
    }

    private void initView() {
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        no_data_view = (RelativeLayout) findViewById(R.id.no_data_view);
        exceptional_warning_two_list = (XListView) findViewById(R.id.exceptional_warning_two_list);
        // Pull-to-load and pull-to-refresh are both off, so data is loaded only from init and from
        // a tap on the retry view.
        exceptional_warning_two_list.setPullLoadEnable(false);
        exceptional_warning_two_list.setPullRefreshEnable(false);
        exceptionalWarningTwoAdapter = new ExceptionalWarningTwoAdapter(getCurrentActivity());
        exceptional_warning_two_list.setAdapter(exceptionalWarningTwoAdapter);
        exceptional_warning_two_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before it indexes the adapter, so list
                // position 1 maps to adapter item 0.
                ExceptionalWarningDateInfo exceptionalWarningDateInfo = exceptionalWarningTwoAdapter.getItem(position - 1);
                Intent detail_intent = new Intent(getCurrentActivity(), ExceptionWarningDetailActivity.class);
                detail_intent.putExtra("date", exceptionalWarningDateInfo.getDate());
                detail_intent.putExtra("device", device);
                startActivity(detail_intent);
            }
        });
        // Connectivity is checked only once, here. The retry view's click reloads with the
        // progress bar, and a later successful response hides the view again.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadExceptionalWaringData(true);
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    /**
     * 读取异常警告的数据
     */
    public void loadExceptionalWaringData(boolean show_progressbar) {
        HttpTask task = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int flag = json.getIntOrNull("success");
                    String msg = json.getStringOrNull("message");
                    // A success value of 0 hides the retry view even if the list then turns out
                    // empty; any other value shows the server's message instead.
                    if (flag == 0) {
                        no_network_refresh.setVisibility(View.GONE);
                        // The data array is turned back into JSON text for Gson. A missing array
                        // gives null and skips the update, leaving both the list and the no-data
                        // view as they were.
                        String array_data_string = json.getJSONArrayOrNull("data") != null ? json.getJSONArrayOrNull("data").toString() : null;
                        // An empty array still yields the non-empty text [], which Gson parses to
                        // an empty list, so the no-data view is shown.
                        if (array_data_string != null && !array_data_string.isEmpty()) {
                            Gson gson = new Gson();
                            datas = gson.fromJson(array_data_string, new TypeToken<List<ExceptionalWarningDateInfo>>() {
                            }.getType());

                            if (datas != null && datas.size() > 0) {
                                setDisEmptyView();
                                exceptionalWarningTwoAdapter.setData(datas);
                            } else {
                                setEmptyView();
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();

                    }
                }
            }

            @Override
            public void onError(HttpError e) {
                // For error 101 a toast is shown, and the retry view is hidden only when an
                // earlier load left data on screen; other error codes are ignored.
                if (e != null && e.getErrorCode() == 101) {

                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                            Toast.LENGTH_SHORT).show();
                    if (datas != null && datas.size() > 0) {
                        no_network_refresh.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }

        };
        task.setShow_progressbar(show_progressbar);
        HttpSetting setting = new HttpSetting();
        // The device value goes into the function id as a query parameter, e.g. device glucose
        // requests alerts/history_redaction?device=glucose.
        setting.setFunctionId("alerts/history_redaction?device=" + device);
        setting.setUrl("https://work.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    /**
     * setEmptyView and setDisEmptyView toggle the list and the no-data view together, so that
     * after either call exactly one of the two is visible.
     */
    private void setEmptyView() {
        exceptional_warning_two_list.setVisibility(View.GONE);
        no_data_view.setVisibility(View.VISIBLE);
    }

    private void setDisEmptyView() {
        exceptional_warning_two_list.setVisibility(View.VISIBLE);
        no_data_view.setVisibility(View.GONE);
    }

}
