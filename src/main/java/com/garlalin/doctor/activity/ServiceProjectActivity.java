/*
 * Lists the doctor's service projects with their status, fetched from the server, and opens a
 * details screen for the tapped project. The list field holds the last parsed response and is
 * passed to the details screen along with the tapped item. When that screen returns RESULT_OK, the
 * list is fetched again so changes show up. If the device is offline at start, a no-network panel
 * appears and also works as a retry button.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ServicesProjectAdapter;
import com.garlalin.doctor.bean.ServicesProjectInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的服务项目
 */
public class ServiceProjectActivity extends BaseActivity {

    private ListView services_status_list;
    /**
     * Replaced on each successful fetch that carries a data array. It stays null until the first
     * such fetch.
     */
    private List<ServicesProjectInfo> list;
    private ServicesProjectAdapter adapter;
    private RelativeLayout no_network_refresh;

    /**
     * Request code for the details screen, matched in onActivityResult.
     */
    private static final int SERVICES_STATUS = 0X01;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.service_project_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.services);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        getServicesStatus();
    }

    private void initView() {
        services_status_list = (ListView) findViewById(R.id.services_status_list);
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);

        adapter = new ServicesProjectAdapter(getCurrentActivity());
        services_status_list.setAdapter(adapter);
        services_status_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(), ServiceProjectDetailsActivity.class);
                intent.putExtra("services_details", adapter.getItem(position));
                // Sends the whole current list as a parcelable array extra, so the details screen
                // has all the projects as well as the tapped one.
                intent.putParcelableArrayListExtra("services_list", (ArrayList<? extends Parcelable>) list);
                startActivityForResult(intent, SERVICES_STATUS);
            }
        });

        // Connectivity is checked once, at creation. The panel is wired as a retry button only if
        // the device is offline at that moment, and it is hidden later by a successful fetch.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getServicesStatus();
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    private void getServicesStatus() {
        HttpTask task = new HttpTask(this) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int i, int i1) {

            }

            @Override
            public void onError(HttpError httpError) {
                // A null error is ignored: no toast and no change to the view.
                if (httpError == null) {
                    return;
                }
                if (httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    // If rows are already on screen, the offline panel is hidden so they stay
                    // visible. With no data, the panel is left as it was.
                    if (list != null && list.size() > 0) {
                        no_network_refresh.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult == null) {
                    return;
                }
                JSONObjectProxy json = httpResult.getJsonObject();
                if (json == null) {
                    return;
                }
                int code = json.getIntOrNull("success");
                String message = json.getStringOrNull("message");
                if (code == 0) {
                    // A good response always hides the offline panel, even when the data array
                    // turns out to be missing.
                    no_network_refresh.setVisibility(View.GONE);
                    JSONArrayPoxy jsonArr = json.getJSONArrayOrNull("data");
                    // A missing data array shows the server message and keeps the previous list
                    // and adapter contents.
                    if (jsonArr != null) {
                        list = new Gson().fromJson(jsonArr.toString(), new TypeToken<List<ServicesProjectInfo>>() {
                        }.getType());
                        adapter.setData(list);
                    } else {
                        Toast.makeText(ServiceProjectActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ServiceProjectActivity.this, message, Toast.LENGTH_SHORT).show();
                }


            }
        };
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("doctors/services_status");
        setting.setUrl("https://api.medsvc.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the details request triggers a refetch. Backing out of the details
        // screen leaves the list as it is.
        if (resultCode == RESULT_OK && requestCode == SERVICES_STATUS) {
            getServicesStatus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
