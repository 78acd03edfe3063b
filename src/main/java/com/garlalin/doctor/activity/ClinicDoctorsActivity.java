/*
 * Shows this clinic's doctors as a paged XListView fed by the clinic/doctors endpoint. init builds
 * the adapter from the logged-in user's assistant info and requests page 1. A load-more pull
 * increments current_page and calls loadData again. The HttpTask callbacks replace the adapter
 * data for page 1, append it for later pages, and step current_page back when a request fails.
 * Tapping a row opens either a doctor's patient screen or the assistant screen; when the assistant
 * screen returns RESULT_OK, the stored user is read again to refresh the adapter's assistant info.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DocListAdapter;
import com.garlalin.doctor.bean.AssistantsInfo;
import com.garlalin.doctor.bean.SmallDoctorInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class ClinicDoctorsActivity extends BaseActivity implements XListView.IXListViewListener {
    private String title;
    private XListView listView;
    private DocListAdapter adapter;
    /**
     * Used both as the limit sent to the server and as the full-page threshold that decides
     * whether load-more stays enabled.
     */
    private int page_size = 10;
    /**
     * The page count starts at 1. loadData reads it to build the query, and onEnd reads it to
     * choose between replacing and appending adapter data.
     */
    private int current_page = 1;
    /**
     * Request code passed to startActivityForResult for the assistant screen and matched again in
     * onActivityResult.
     */
    private int REQUEST_LOOK_ASSISTANT = 1;
    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.contact_myclinic_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        title = "本诊所";
        setTitleText(title);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        // Starting at page 1 makes onEnd replace the adapter data instead of appending to it.
        current_page = 1;
        loadData(true);
    }
    /**
     * show only toggles the task's progress bar; the first load passes true and pull actions pass
     * false.
     */
    private void loadData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress,
                                   int count) {

            }

            @Override
            public void onError(HttpError error) {
                // Both spinners are stopped because either a refresh or a load-more may have
                // started this request.
                listView.stopLoadMore();
                listView.stopRefresh();
                // onLoadMore increments the page before sending the request, so the increment is
                // undone here and the next pull asks for the same page again; for example, a
                // failed page 3 sets the counter back to 2. Page 1 is never decremented.
                if (current_page > 1) {
                    current_page--;
                }
                if (error != null) {

                    // 101: network error
                    if (error.getErrorCode() == 101) {
                        // Error codes other than 101 show nothing; only the spinners are stopped.
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG)
                                .show();
                    }
                }

            }

            @Override
            public void onEnd(HttpResult result) {
                listView.stopLoadMore();
                listView.stopRefresh();
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy object = result.getJsonObject();
                    // In this code, a success value of 0 marks a good response and any other value
                    // marks a server-side failure.
                    int success = object.getIntOrNull("success");
                    String message = object.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy data = object.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            TypeToken<List<SmallDoctorInfo>> typeToken = new TypeToken<List<SmallDoctorInfo>>() {
                            };
                            List<SmallDoctorInfo> datas = gson.fromJson(data.toString(), typeToken.getType());
                            // A full page suggests more data. With page_size 10, a batch of 10
                            // rows enables load-more and a batch of 7 disables it. If the last
                            // page holds exactly 10 rows, the next request returns an empty list,
                            // which turns load-more off.
                            if (datas != null && datas.size() >= page_size) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            // An empty or null list leaves the adapter unchanged, so a page-1
                            // reload that returns nothing keeps the rows already shown.
                            if (datas != null && datas.size() > 0) {
                                if (current_page == 1) {
                                    adapter.setData(datas);
                                } else {
                                    adapter.addData(datas);
                                }
                            }
                        } else {
                            // A good response without a data array is treated as the end of the
                            // list.
                            listView.setPullLoadEnable(false);
                        }
                    } else {
                        // Steps the page back for the same reason as in onError, so a rejected
                        // page can be requested again.
                        if (current_page > 1) {
                            current_page--;
                        }
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // An empty or unparsable result disables load-more but leaves current_page
                    // unchanged.
                    listView.setPullLoadEnable(false);
                }

            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("clinic/doctors?page="+ current_page +"&limit="+ page_size);
        httpSetting.setUrl("https://work.clinic-api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.execute(httpSetting);
    }
    private void initView(){
        // The assistant info stays null if no user is stored under the current user name, and the
        // adapter is built with null in that case.
        UserProfileInfo currentLoginedUser = UserDBHelper.getUser(getUser_name(), getCurrentActivity());
        AssistantsInfo assistantsInfo = null;
        if (currentLoginedUser!=null) {
            assistantsInfo = currentLoginedUser.getCloudoc_assistants();
        }
        adapter = new DocListAdapter(getCurrentActivity(), assistantsInfo);
        listView = (XListView)findViewById(R.id.myclinic_contact_list);
        // Pull-to-refresh is off, and load-more switches on only after onEnd receives a full page.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // position 0 is the list header
                if (arg2 >= 1) {
                    // The header occupies position 0, so 1 is subtracted to get the adapter index;
                    // list position 3 maps to adapter item 2.
                    SmallDoctorInfo doctor = adapter.getItem(arg2 - 1);
                    // Type 0 opens the doctor's patients and passes the doctor as an extra. Type 1
                    // opens the assistant screen for a result. Rows of any other type do nothing
                    // when tapped.
                    if (doctor.getType() == 0) {
                        Intent mIntent = new Intent(getCurrentActivity(), PatientAtDoctorsActivity.class);
                        mIntent.putExtra("doctor", doctor);
                        startActivity(mIntent);
                    }else if(doctor.getType() == 1){
                        Intent assistant = new Intent(getCurrentActivity(), CloudocAssistantActivity.class);
                        startActivityForResult(assistant, REQUEST_LOOK_ASSISTANT);
                    }
                }
            }
        });
    }
    @Override
    public void onRefresh() {
        // Resets to page 1 so the response replaces the rows instead of being appended.
        current_page = 1;
        loadData(false);
    }
    @Override
    public void onLoadMore() {
        // The page is incremented before the request; onError and the failure branch of onEnd undo
        // it.
        current_page++;
        loadData(false);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The assistant screen may have changed the stored user, so the user is read again and its
        // assistant info is passed to the adapter.
        if(resultCode == RESULT_OK && requestCode == REQUEST_LOOK_ASSISTANT)
        {
            UserProfileInfo currentLoginedUser = UserDBHelper.getUser(getUser_name(), getCurrentActivity());
            if (currentLoginedUser!=null) {
                adapter.updateAssistant(currentLoginedUser.getCloudoc_assistants());
            }
        }
    }

}
