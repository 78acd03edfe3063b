/*
 * Shows the doctor's auto-reply settings fetched from doctors/settings. Tapping an entry opens
 * AutoReplyEditActivity for a result. The list is fetched again only when that activity returns
 * RESULT_OK with edit_status "success". The list field and the adapter are both filled from
 * getAutoReplyList, which replaces them whole on each successful reply.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.AutoReplyAdapter;
import com.garlalin.doctor.bean.AutoReplyInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class AutoReplyActivity extends BaseActivity {

    private AutoReplyAdapter adapter;
    private ListView auto_reply_list;
    /**
     * Starts empty so the adapter has a list before the first reply. Each successful fetch then
     * assigns a new list object.
     */
    private List<AutoReplyInfo> list = new ArrayList<AutoReplyInfo>();
    /**
     * Request code for the edit screen, checked in onActivityResult to tell its result apart.
     */
    private static final int REQUEST_CODE_EDIT = 0x0b;
    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.auto_reply_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.auto_reply);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        auto_reply_list = (ListView)findViewById(R.id.auto_reply_list);
        adapter = new AutoReplyAdapter(getCurrentActivity());
        adapter.setData(list);
        auto_reply_list.setAdapter(adapter);
        auto_reply_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(),AutoReplyEditActivity.class);
                // The click position is used directly as the adapter index. The edit screen
                // receives the whole item under "auto_reply_item".
                intent.putExtra("auto_reply_item", adapter.getItem(position));
                startActivityForResult(intent,REQUEST_CODE_EDIT);
            }
        });
        getAutoReplyList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload the list once an edit was saved
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDIT) {
            // Any edit_status other than "success" leaves the current list as it is.
            if ("success".equals(data.getStringExtra("edit_status"))) {
                getAutoReplyList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getAutoReplyList() {
        HttpTask httpTask = new HttpTask(this) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Three failure paths end in a toast. A missing data array or a non-zero success
                // shows the server message, and a null result or missing JSON shows a fixed
                // no-network message.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy data = jsonObject.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            // Replaces both the field and the adapter contents, so an empty array
                            // from the server clears the list.
                            list = gson.fromJson(data.toString(), new TypeToken<List<AutoReplyInfo>>() {
                            }.getType());
                            adapter.setData(list);
                        } else {
                            Toast.makeText(AutoReplyActivity.this, message, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(AutoReplyActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AutoReplyActivity.this, "当前设备网络连接不可用，请打开网络后再试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Transport errors are reported only for error code 101. Other codes pass
                // silently.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("doctors/settings");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }
}
