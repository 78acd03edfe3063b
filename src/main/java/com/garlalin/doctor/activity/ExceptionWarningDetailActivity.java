/*
 * Lists the patients flagged by exception warnings for one date and device, both taken from intent
 * extras. init sets up the list and then requests "alerts/day_redaction" with those values. A
 * successful reply is parsed with Gson into datas, which either fills the adapter or switches to
 * the empty view. Tapping a row opens that patient's detail screen. The group-message bar saves
 * all loaded patients as a new mass-message group in the local database and then opens the mass
 * chat screen with it. A no-network panel, shown when offline at start, retries the request when
 * tapped.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ExceptionalWarningDetailAdapter;
import com.garlalin.doctor.bean.ExceptionalWarningDetailInfo;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.MassGroupDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 异常预警详情
 */
public class ExceptionWarningDetailActivity extends BaseActivity {
    private XListView warning_detail_list;
    private ExceptionalWarningDetailAdapter exceptionalWarningDetailAdapter;
    /**
     * Inserted into the request query string as given.
     */
    private String date;
    private String device;
    /**
     * Last list parsed from the server and read by startMassChatActivity and onError. It stays
     * null until a reply with data arrives.
     */
    private List<ExceptionalWarningDetailInfo> datas;
    private RelativeLayout no_network_refresh;
    private RelativeLayout no_data_view;
    private LinearLayout group_send_message;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_exception_warning_detail);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        date = getIntent().getStringExtra("date");
        device = getIntent().getStringExtra("device");
        setTitleText(R.string.exceptional_warning);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        loadExceptionalWarningData(true);

    }

    private void initView() {
        no_data_view = (RelativeLayout) findViewById(R.id.no_data_view);

        warning_detail_list = (XListView) findViewById(R.id.warning_detail_list);
        // Both pull gestures are off, so data loads only at start or through the retry panel.
        warning_detail_list.setPullLoadEnable(false);
        warning_detail_list.setPullRefreshEnable(false);
        exceptionalWarningDetailAdapter = new ExceptionalWarningDetailAdapter(getCurrentActivity(), device);
        warning_detail_list.setAdapter(exceptionalWarningDetailAdapter);

        group_send_message = (LinearLayout) findViewById(R.id.group_send_message);//群发信息
        group_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMassChatActivity();
            }
        });

        warning_detail_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list's header view takes position 0
                ExceptionalWarningDetailInfo info = exceptionalWarningDetailAdapter.getItem(position - 1);
                Intent intent = new Intent(getCurrentActivity(), PatientDetailActivity.class);
                intent.putExtra("patient_id", info.getId());
                startActivity(intent);
            }

        });

        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        // Connectivity is checked once, at start. onEnd and onError can hide the panel, but
        // nothing in this class shows it again.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Retries with the progress bar shown; a successful reply hides the panel.
                    loadExceptionalWarningData(true);
                }

            });

        } else {
            no_network_refresh.setVisibility(View.GONE);
        }

    }

    /**
     * 开始去群发消息
     */
    private void startMassChatActivity() {
        // Does nothing until at least one patient has loaded.
        if (datas != null && datas.size() > 0) {
            MassGroupInfo massGroupInfo = new MassGroupInfo();
            // Names the group after the first row plus the total count. Three rows named A, B and
            // C give "A...等3位患者", while a single row uses just its name.
            if (exceptionalWarningDetailAdapter.getCount() > 1) {
                massGroupInfo.setName(exceptionalWarningDetailAdapter.getItem(0).getName() + "...等" + exceptionalWarningDetailAdapter.getCount() + "位患者");
            } else {
                massGroupInfo.setName(exceptionalWarningDetailAdapter.getItem(0).getName());
            }
            ArrayList<Integer> patient_ids = new ArrayList<>();
            // Collects the ids of all loaded patients, in list order.
            for (int i = 0; i < datas.size(); i++) {
                patient_ids.add(datas.get(i).getId());
            }
            massGroupInfo.setPatient_ids(patient_ids);
            massGroupInfo.setUpdated_at(System.currentTimeMillis());
            int mass_group_id = MassGroupDBHelper.insertMassGroup(getUser_name(), massGroupInfo, getCurrentActivity());//保存到数据库
            // Only a positive id from the database insert opens the chat; otherwise the tap has no
            // visible effect.
            if (mass_group_id > 0) {
                // The stored id is copied back so the chat screen receives the saved group.
                massGroupInfo.setId(mass_group_id);
                Intent intent = new Intent(getCurrentActivity(), MassChatActivity.class);
                intent.putExtra("mass_group_info", massGroupInfo);
                startActivity(intent);
            }
        }

    }


    /**
     * 从服务器端获取异常预警
     */
    public void loadExceptionalWarningData(boolean show) {
        // show decides whether HttpTask displays its progress bar; both callers here pass true.
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        // Any reply with success 0 hides the no-network panel, even one without
                        // data.
                        no_network_refresh.setVisibility(View.GONE);
                        Object dataArray = jsonObjectProxy.getJSONArrayOrNull("data");
                        // A missing "data" array becomes an empty string, which skips parsing and
                        // leaves the list and views unchanged.
                        String data = dataArray == null ? "" : dataArray.toString();
                        if (!StringUtils.isEmpty(data)) {
                            Gson gson = new Gson();
                            datas = gson.fromJson(data, new TypeToken<List<ExceptionalWarningDetailInfo>>() {
                            }.getType());
                            if (datas != null && datas.size() > 0) {
                                // A non-empty list replaces the adapter data, while an empty
                                // parsed list switches to the empty view.
                                setDisEmptyView();
                                exceptionalWarningDetailAdapter.setData(datas);
                            } else {
                                setEmptyView();
                            }
                        }

                    } else {
                        // A nonzero success value shows the server message and keeps the current
                        // list.
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    // For error code 101 the panel is hidden only when earlier data is already on
                    // screen. Other error codes are silent.
                    if (datas != null && datas.size() > 0) {
                        no_network_refresh.setVisibility(View.GONE);
                    }
                }
            }

        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // date and device are joined into the function id as a query string.
        httpSetting.setFunctionId("alerts/day_redaction?date=" + date + "&" + "device=" + device);
        httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);

    }

    /**
     * The list and the no-data placeholder are swapped, so only one of them is visible after a
     * parse.
     */
    private void setEmptyView() {
        warning_detail_list.setVisibility(View.GONE);
        no_data_view.setVisibility(View.VISIBLE);
    }

    private void setDisEmptyView() {
        warning_detail_list.setVisibility(View.VISIBLE);
        no_data_view.setVisibility(View.GONE);
    }
}
