/*
 * Shows a patient's lipid records as a paged list fetched from the clinic API, ten records per
 * page. init reads patient_id from the launching intent, and initView wires up the list and
 * requests page 1. loadLipidData builds the request from currentPage. Its onEnd callback either
 * replaces the adapter contents (page 1) or appends to them, and switches pull-to-load and the
 * empty text on or off. onRefresh, onLoadMore and onActivityResult set currentPage before
 * reloading, and undoLoadMore rolls the counter back when a page fails. Tapping a row opens
 * LipidRecordDetailsActivity for a result, and any return from it reloads page 1.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.LipidRecordAdapter;
import com.garlalin.doctor.bean.LipidRecord;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class LipidRecordActivity extends BaseActivity implements XListView.IXListViewListener {
    private int monitor_id;
    private int patient_id;
    private TextView error_text;
    private XListView lipid_list;
    private LipidRecordAdapter adapter;
    /**
     * Request code passed to startActivityForResult when a record's details are opened.
     */
    public static final int UPDATE_SIGN = 111;
    /**
     * Compared against the size of each returned page to decide whether more pages may exist; it
     * matches the limit=10 written into the request path in loadLipidData.
     */
    private final int page_size = 10;
    /**
     * 1-based page number sent with the next request; page 1 means replace the list, later pages
     * mean append.
     */
    private int currentPage = 1;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.lipid_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.lipid_records);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Missing extras default to 0, which would then appear in the request path as
        // patients/0/blood_fats.
        monitor_id = getIntent().getIntExtra("monitor_id", 0);
        patient_id = getIntent().getIntExtra("patient_id", 0);

        initView();
    }

    private void initView() {
        error_text = (TextView) findViewById(R.id.error_text);
        lipid_list = (XListView) findViewById(R.id.lipid_record_list);
        adapter = new LipidRecordAdapter(LipidRecordActivity.this);
        // Both pull gestures start off; pull-to-load is switched on later, only after a full page
        // arrives.
        lipid_list.setPullRefreshEnable(false);
        lipid_list.setPullLoadEnable(false);
        lipid_list.setXListViewListener(this);
        lipid_list.setAdapter(adapter);
        lipid_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(),
                        LipidRecordDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The click position is one ahead of the adapter index, so position 1 selects item
                // 0. The record goes along as a Serializable together with patient_id, which the
                // details screen needs for its delete request.
                bundle.putSerializable("LIPID_RECORD", adapter.getItem(position - 1));
                bundle.putInt("patient_id", patient_id);
                intent.putExtras(bundle);
                startActivityForResult(intent, UPDATE_SIGN);
            }
        });
        // First fetch of page 1, without a progress bar.
        loadLipidData(false);
    }

    /**
     * Requests page currentPage and applies the response in onEnd. The rows are used only when the
     * JSON field success is 0, and the data array is then parsed with Gson into LipidRecord
     * objects.
     */
    private void loadLipidData(boolean isShowProgressBar) {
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
                        JSONArrayPoxy data = jsonObject.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            List<LipidRecord> infos = gson.fromJson(data.toString(),
                                    new TypeToken<List<LipidRecord>>(){}.getType());
                            // Ends any pending load-more indicator before the list contents
                            // change.
                            lipid_list.stopLoadMore();

                            if (infos != null && infos.size() > 0) {
                                // A short page means the server has nothing further: 7 records
                                // against page_size 10 turn pull-to-load off, while exactly 10
                                // leave it on even if the next page turns out empty.
                                if (infos.size() < page_size) {
                                    lipid_list.setPullLoadEnable(false);
                                } else {
                                    lipid_list.setPullLoadEnable(true);
                                }

                                // Page 1 replaces the adapter contents and brings the list back
                                // into view; later pages are appended.
                                if (currentPage == 1) {
                                    adapter.setItemData(infos);
                                    setDisEmptyView();
                                } else {
                                    adapter.addData(infos);
                                }
                            } else {
                                // An empty page stops further loading. On page 1 it also clears
                                // the adapter and shows the empty text, while an empty later page
                                // leaves the rows already shown untouched.
                                lipid_list.setPullLoadEnable(false);

                                if (currentPage == 1) {
                                    adapter.setItemData(infos);
                                    setEmptyView();
                                }
                            }
                        } else {
                            // A missing data array shows the empty text whatever page was
                            // requested.
                            setEmptyView();
                        }
                    } else {
                        // A non-zero success value rolls back the page counter, so the next
                        // load-more asks for the same page again.
                        undoLoadMore();
                    }
                } else {
                    // A missing JSON body turns paging off without changing currentPage.
                    lipid_list.setPullLoadEnable(false);
                }
            }

            @Override
            public void onError(HttpError httpError) {
                undoLoadMore();
                if (httpError != null) {
                    // Only error code 101 produces a toast; every error still rolls the page back
                    // first.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int pro, int total) {

            }
        };
        httpTask.setShow_progressbar(isShowProgressBar);
        HttpSetting setting = new HttpSetting();
        // The path carries the page number, e.g. page 2 for patient 15 gives
        // patients/15/blood_fats?page=2&limit=10.
        setting.setFunctionId("patients/" + patient_id + "/blood_fats?page=" + currentPage + "&limit=10");
        setting.setUrl("https://work.clinic-api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(setting);
    }

    /**
     * Stops the load-more indicator and steps back from the failed page, never going below page 1.
     */
    private void undoLoadMore() {
        lipid_list.stopLoadMore();
        if (currentPage > 1) {
            currentPage--;
        }
    }

    private void setEmptyView() {
        error_text.setVisibility(View.VISIBLE);
        lipid_list.setVisibility(View.GONE);
    }

    private void setDisEmptyView() {
        error_text.setVisibility(View.GONE);
        lipid_list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        loadLipidData(false);
    }

    @Override
    public void onLoadMore() {
        // Advances the page before loading; if the request fails, undoLoadMore steps it back.
        currentPage++;
        loadLipidData(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from page 1 whatever the request or result code, so an edit or deletion made in
        // the details screen shows up.
        currentPage = 1;
        loadLipidData(false);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
