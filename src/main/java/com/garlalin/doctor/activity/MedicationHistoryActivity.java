/*
 * Lists a patient's prescription history page by page in an XListView whose load-more gesture
 * fetches the next page. onResume calls getData, which requests a page only while infos is null or
 * empty. loadData builds the request from patient_id and currentPage. Its callbacks append each
 * page to the adapter, toggle the empty-state tips and decide whether more pages can be pulled.
 * currentPage is shared state: onLoadMore advances it before the request, and
 * restorePageAfterFailure steps it back when a request fails, so the failed page is requested
 * again on the next pull.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MedicationHistoryItemAdapter;
import com.garlalin.doctor.bean.MedicationHistoryInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class MedicationHistoryActivity extends BaseActivity implements
        XListView.IXListViewListener {

    private TextView medication_history_tips;
    private XListView medication_solution;
    private MedicationHistoryItemAdapter taskItemAdapter;
    private int currentPage;
    private List<MedicationHistoryInfo> infos;
    private int patient_id;
    /**
     * A page with fewer rows than this is treated as the last one; for example, 7 rows on page 2
     * turn load-more off.
     */
    private final int page_size = 10;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.medication_history_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        setTitleText(R.string.medication_history);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    private void initView() {
        medication_history_tips = (TextView) findViewById(R.id.medication_history_tips);
        medication_solution = (XListView) findViewById(R.id.medication_solution);
        // Pull-to-refresh is off and load-more is on, so onLoadMore is the paging path; a later
        // page result can switch load-more off.
        medication_solution.setPullRefreshEnable(false);
        medication_solution.setPullLoadEnable(true);
        medication_solution.setXListViewListener(this);
        taskItemAdapter = new MedicationHistoryItemAdapter(this);
        medication_solution.setAdapter(taskItemAdapter);
        // Paging starts at 1. After this, only onRefresh, onLoadMore and restorePageAfterFailure
        // change currentPage.
        currentPage = 1;
    }

    private void getData() {
        if (infos == null || infos.isEmpty()) {
            loadData(true);
            // Called before the request has answered, so on first show it passes whatever infos holds
            // at that moment, null or empty. Rows already shown are kept.
            taskItemAdapter.setData(infos);
        }
    }

    private void loadData(boolean isShow) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    if (success == 0) {
                        JSONArrayPoxy jsonArray = jsonObject.getJSONArrayOrNull("data");
                        if (jsonArray != null) {
                            Gson gson = new Gson();
                            // Each first or non-empty page's result replaces infos, so it holds
                            // only the latest such page.
                            // The adapter accumulates all pages through addData.
                            List<MedicationHistoryInfo> page = gson.fromJson(jsonArray.toString(),
                                    new TypeToken<List<MedicationHistoryInfo>>(){}.getType());
                            if (currentPage == 1 || (page != null && !page.isEmpty())) {
                                infos = page;
                            }
                            medication_solution.stopLoadMore();
                            // An empty or null page ends paging. The tips view appears only when
                            // page 1 itself is empty, so an empty later page keeps the earlier
                            // rows and hides no text.
                            if (page == null || page.isEmpty()) {
                                medication_solution.setPullLoadEnable(false);
                                if (currentPage == 1) {
                                    medication_history_tips
                                            .setVisibility(View.VISIBLE);
                                }
                            } else {
                                medication_history_tips.setVisibility(View.GONE);
                                // Example: with page_size 10, a full page of 10 rows keeps
                                // load-more on, so the next pull asks for currentPage plus one; 9
                                // rows or fewer turn it off.
                                if (page != null && page.size() < page_size) {
                                    medication_solution.setPullLoadEnable(false);
                                }
                            }
                            taskItemAdapter.addData(page);
                        }
                    } else {
                        // A non-zero success value counts as a failed page: currentPage is stepped
                        // back and the load-more footer is stopped.
                        restorePageAfterFailure();
                    }
                } else {
                    // With no result or no JSON body, load-more is switched off and currentPage is
                    // left unchanged.
                    medication_solution.setPullLoadEnable(false);
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // The page is stepped back before any toast, so the next pull retries the same
                // page; only error code 101 shows a message.
                restorePageAfterFailure();
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int max) {
            }
        };
        // isShow is true only for the load started by getData; paging requests from onRefresh and
        // onLoadMore run without the progress bar.
        httpTask.setShow_progressbar(isShow);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting
                .setFunctionId("patients/" + patient_id + "/prescription_histories?page=" + currentPage);
        httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request, for example from 2 to 3; restorePageAfterFailure sets it
        // back to 2 if page 3 fails.
        currentPage++;
        loadData(false);
    }

    private void restorePageAfterFailure() {
        // Never goes below 1, so a failed first page is retried as page 1.
        if (currentPage > 1) {
            currentPage--;
        }
        medication_solution.stopLoadMore();
    }

}
