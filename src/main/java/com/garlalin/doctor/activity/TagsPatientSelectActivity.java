/*
 * Lets the user pick patients matching the tag criteria passed in the launching intent, then saves
 * the picked patients as a mass-message group and opens the mass chat screen. init reads the
 * query_data tags, and initView wires the list and requests the first page. loadPatientData posts
 * a JSON search to the patients/search endpoint and appends each returned page to the adapter with
 * every patient pre-checked. currentPage is shared between the list callbacks and the request
 * callbacks, which roll it back when a page fails. The next button stores the adapter's selection
 * through MassGroupDBHelper and starts MassChatActivity for a result, and a RESULT_OK reply closes
 * this screen too.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientSelectAdapter;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.TagSearchInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.MassGroupDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class TagsPatientSelectActivity extends BaseActivity implements XListView.IXListViewListener {
    private XListView patient_list;
    private PatientSelectAdapter adapter;
    private Button next;
    /**
     * Request code passed when starting MassChatActivity; onActivityResult branches only on
     * resultCode, so this value is never compared.
     */
    private final int massChatRequestCode = 111;
    /**
     * Handed to the adapter at start, but onEnd replaces this field with each decoded page, so
     * afterwards it holds only the latest page rather than the whole list.
     */
    private List<PatientInfo> patient_infos = new ArrayList<PatientInfo>();
    //分页加载
    private final int page_size = 10;
    /**
     * One-based page number sent with each search. onLoadMore advances it before the request,
     * onRefresh resets it to 1, and restorePageAfterFailure steps it back.
     */
    private int currentPage = 1;
    /**
     * Tag criteria from the "query_data" extra, sent unchanged as the q field of every search;
     * null if the extra is absent.
     */
    private List<TagsInfo> query_data;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.patient_select_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        query_data = getIntent().getParcelableArrayListExtra("query_data");

        setTitleText("选择患者");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMassChatActivity();
            }
        });

        patient_list = (XListView) findViewById(R.id.patient_list);
        adapter = new PatientSelectAdapter(getCurrentActivity());
        adapter.setData(patient_infos);
        // Both gestures start disabled; onEnd enables load-more only after a full page arrives.
        patient_list.setPullRefreshEnable(false);
        patient_list.setPullLoadEnable(false);
        patient_list.setXListViewListener(this);
        patient_list.setAdapter(adapter);
        // Only this first load shows the progress bar; loads started from the list callbacks pass
        // false.
        loadPatientData(true);
    }

    /**
     * Builds the group from the adapter's selection. Three patients with the first named A give
     * the name "A...等3位患者", and a single patient gives just that patient's name. It collects the
     * uids, stamps the current time and inserts the group row. Only a positive row id counts as
     * success.
     */
    private void startMassChatActivity() {
        ArrayList<PatientInfo> data = (ArrayList<PatientInfo>) adapter.getSelectedData();

        if (data != null && data.size() > 0) {
            MassGroupInfo massGroupInfo = new MassGroupInfo();
            if (data.size() > 1) {
                massGroupInfo.setName(data.get(0).getName() + "..." + "等" + data.size() + "位患者");
            } else {
                massGroupInfo.setName(data.get(0).getName());
            }
            ArrayList<Integer> patient_ids = new ArrayList<Integer>();
            for (int i = 0; i < data.size(); i++) {
                patient_ids.add(data.get(i).getUid());
            }
            massGroupInfo.setPatient_ids(patient_ids);
            massGroupInfo.setUpdated_at(System.currentTimeMillis());
            // 写入群发组消息表
            int mass_group_id = MassGroupDBHelper.insertMassGroup(getUser_name(), massGroupInfo, getCurrentActivity());
            // The new row id is set on the group before it is passed on, so MassChatActivity
            // receives the stored group rather than an unsaved one.
            if (mass_group_id > 0) {
                massGroupInfo.setId(mass_group_id);
                Intent intent = new Intent(getCurrentActivity(), MassChatActivity.class);
                intent.putExtra("mass_group_info", massGroupInfo);
                startActivityForResult(intent, massChatRequestCode);
            } else {
                Toast.makeText(getCurrentActivity(), "出错！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getCurrentActivity(), "请选择群发成员", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the next button label with the selection count: 4 gives "下一步(4)", and 0 or less
     * gives the plain label.
     */
    public void setSelectPatientCount(int selectNum) {
        if (selectNum > 0) {
            next.setText("下一步(" + selectNum + ")");
        } else {
            next.setText("下一步");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reply, whatever the request code, also finishes this screen. Other result
        // codes leave it open.
        switch (resultCode) {
            case RESULT_OK:
                finish();
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------上拉加载更多-------------------------------
    @Override
    public void onRefresh() {
        // Restarts paging at page 1 without progress UI. Pull-refresh is turned off in initView,
        // so this runs only if the list fires it anyway.
        currentPage = 1;
        loadPatientData(false);
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the request, so the search asks for the next page. A
        // failed request steps it back through restorePageAfterFailure.
        currentPage++;
        loadPatientData(false);
    }

    /**
     * Steps back only if the failed page is beyond the first and currentPage still equals it, so a
     * newer load that already moved currentPage is not overwritten. For example, page 3 failing
     * while currentPage is 3 gives 2, but if currentPage has moved on to 4 it stays 4. The
     * load-more footer is stopped in every case.
     */
    private void restorePageAfterFailure(int page) {
        if (page > 1 && currentPage == page) {
            currentPage = page - 1;
        }
        patient_list.stopLoadMore();
    }

    private void loadPatientData(boolean show) {
        TagSearchInfo search = new TagSearchInfo();
        search.setQ(query_data);
        search.setLimit(page_size);
        search.setPage(currentPage);
        // Captures the page this request asks for, because currentPage can change before the
        // asynchronous callbacks run.
        final int requestPage = currentPage;
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        String json = gb.create().toJson(search);


        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int position, int total) {

            }

            @Override
            public void onError(HttpError httpError) {
                // Every transport error rolls the page back, but only error code 101 shows a
                // toast; other errors fail silently.
                restorePageAfterFailure(requestPage);
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {

                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    // A success value of 0 is the only success case. Any other value rolls the
                    // page back and shows the server's message.
                    if (success == 0) {
                        //成功

                        JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");

                        if (data != null) {
                            JSONArrayPoxy items = data.getJSONArrayOrNull("items");
                            // If data or items is missing, nothing further happens: the footer is
                            // not stopped and currentPage is not rolled back.
                            if (items != null) {
                                //成功获取患者列表

                                Gson gson = new Gson();
                                patient_infos = gson.fromJson(items.toString(), new TypeToken<List<PatientInfo>>() {
                                }.getType());
                                int size = patient_infos.size();
                                for (int i = 0; i < size; i++) {
                                    PatientInfo patientInfo = patient_infos.get(i);
                                    // Every patient on a fetched page starts checked, so a whole
                                    // page is selected by default. The set call writes the same
                                    // object back.
                                    patientInfo.setChecked(true);
                                    patient_infos.set(i, patientInfo);
                                }

                                patient_list.stopLoadMore();

                                // A full page of 10 keeps load-more enabled. A shorter or empty
                                // page disables it; for example, 7 items means no further page is
                                // requested.
                                if (patient_infos != null && patient_infos.isEmpty() == false) {
                                    if (patient_infos.size() < page_size) {
                                        patient_list.setPullLoadEnable(false);
                                    } else {
                                        patient_list.setPullLoadEnable(true);
                                    }
                                } else {
                                    patient_list.setPullLoadEnable(false);
                                }

                                adapter.addData(patient_infos);

                                // The count comes from the adapter's whole selection, not just
                                // this page, so the button label reflects every page loaded so
                                // far.
                                int selectedCount = 0;
                                if (adapter.getSelectedData() != null) {
                                    selectedCount = adapter.getSelectedData().size();
                                }

                                setSelectPatientCount(selectedCount);

                            }
                        }

                    } else {
                        restorePageAfterFailure(requestPage);
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        };

        httpTask.setShow_progressbar(show);

        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(json.toString());
        httpSetting.setFunctionId("patients/search");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

}
