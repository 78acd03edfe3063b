/*
 * Shows a patient's step records as a paged list of 10 records per page. initView sets up the list
 * with pull-to-refresh and load-more both off, then requests page 1. Each successful response
 * replaces the adapter data for page 1 or appends it for later pages, and load-more is turned on
 * only when a full page arrives. currentPage is shared between the list callbacks and the request:
 * onLoadMore advances it before loading, and the error and failed-response paths move it back so
 * the same page is retried.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PedometerAdapter;
import com.garlalin.doctor.bean.PedometerUserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class PedometerActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView step_list;
    private PedometerAdapter adapter;
    private TextView err_text;

    private int patient_id;
    /**
     * Must match the limit=10 in the request path, because a page shorter than this is treated as
     * the last one.
     */
    private final int page_size = 10;
    /**
     * 1-based page for the current request; page 1 replaces the list, while higher pages append to
     * it.
     */
    private int currentPage = 1;


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.pedometer_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("计步");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        patient_id = getIntent().getIntExtra("patient_id", 0);
        initView();
    }

    private void initView() {
        err_text = (TextView) findViewById(R.id.error_text);
        step_list = (XListView) findViewById(R.id.lipid_record_list);
        adapter = new PedometerAdapter(this);
        // Both gestures start off; load-more is switched on only after a full page of results
        // arrives.
        step_list.setPullRefreshEnable(false);
        step_list.setPullLoadEnable(false);
        step_list.setXListViewListener(this);
        step_list.setAdapter(adapter);
        loadStepData(false);
    }

    private void setEmptyView() {
        err_text.setVisibility(View.VISIBLE);
        step_list.setVisibility(View.GONE);
    }

    private void setDisEmptyView() {
        err_text.setVisibility(View.GONE);
        step_list.setVisibility(View.VISIBLE);
    }

    private void loadStepData(boolean show_progress) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int current_size, int total_size) {

            }

            @Override
            public void onError(HttpError httpError) {

                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                // Ends the load-more spinner and rolls back the page that onLoadMore advanced, so
                // the next attempt asks for that page again. The page never drops below 1.
                step_list.stopLoadMore();
                if (currentPage > 1) {
                    currentPage--;
                }

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    if (success == 0) {
                        JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<List<PedometerUserProfileInfo>>() {
                            }.getType();
                            List<PedometerUserProfileInfo> infos = gson.fromJson(data.toString(), type);
                            step_list.stopLoadMore();
                            if (infos != null && infos.size() > 0) {
                                // For example, 10 records keep load-more on, while 7 mean the last
                                // page has been reached.
                                if (infos.size() < page_size) {
                                    step_list.setPullLoadEnable(false);
                                } else {
                                    step_list.setPullLoadEnable(true);
                                }
                                if (currentPage == 1) {
                                    adapter.setItemData(infos);
                                    setDisEmptyView();
                                } else {
                                    adapter.addData(infos);
                                }
                            } else {
                                // An empty page ends paging. On page 1 the list is cleared and the
                                // empty message shown; on later pages the rows already listed
                                // stay.
                                step_list.setPullLoadEnable(false);
                                if (currentPage == 1) {
                                    adapter.setItemData(infos);
                                    setEmptyView();
                                }
                            }
                        } else {
                            // A missing data array shows the empty message only on page 1, and
                            // currentPage is left as it is.
                            step_list.stopLoadMore();
                            if (currentPage == 1) {
                                setEmptyView();
                            }
                        }
                    } else {
                        step_list.stopLoadMore();
                        if (currentPage > 1) {
                            currentPage--;
                        }
                    }
                } else {
                    // With no parsed response, load-more is also disabled, in addition to the page
                    // rollback.
                    step_list.stopLoadMore();
                    step_list.setPullLoadEnable(false);
                    if (currentPage > 1) {
                        currentPage--;
                    }
                }
            }

        };
        httpTask.setShow_progressbar(show_progress);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("patients/" + patient_id + "/step_records?page=" + currentPage + "&limit=10");
        httpSetting.setUrl("https://work.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is disabled in initView, but if this callback fires it still restarts
        // from page 1.
        currentPage = 1;
        loadStepData(false);
    }

    @Override
    public void onLoadMore() {
        currentPage++;
        loadStepData(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from any started activity reloads from page 1, whatever the request or result
        // code.
        currentPage = 1;
        loadStepData(false);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
