/*
 * Fetches the list of document templates and shows it in a ListView through
 * PowerpointTemplateTypeAdapter. init reads "video_prj_id", then initView attaches the adapter and
 * starts the request at once. The "data" array in the reply is parsed into
 * PowerpointTemplatePreviewInfo items and converted with PowerpointTemplateTypeInfo.tolist before
 * it reaches the adapter. The query is narrowed to a project only when both the project id and a
 * stored "new_ppt_from" value are present.
 */
package com.garlalin.doctor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PowerpointTemplateTypeAdapter;
import com.garlalin.doctor.bean.PowerpointTemplatePreviewInfo;
import com.garlalin.doctor.bean.PowerpointTemplateTypeInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PowerpointTemplateTypeActivity extends BaseActivity {

    /**
     * -1 means no project. Once initExtra has run, it holds the "video_prj_id" extra, or -1 if the
     * extra is missing.
     */
    private int videoPrjId = -1;
    private ListView template_list;
    private PowerpointTemplateTypeAdapter adapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.powerpoint_template_type_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("选择模板");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initExtra();
        initView();
    }

    private void initExtra() {
        videoPrjId = getIntent().getIntExtra("video_prj_id", -1);
    }

    private void initView() {
        template_list = (ListView) findViewById(R.id.template_list);
        adapter = new PowerpointTemplateTypeAdapter(getCurrentActivity());
        template_list.setAdapter(adapter);
        initData();
    }

    private void initData() {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult r) {
                // A missing or non-JSON response is ignored without any message.
                if (r != null && r.getJsonObject() != null) {
                    JSONObjectProxy op = r.getJsonObject();
                    int success = op.getIntOrNull("success");
                    String message = op.getStringOrNull("message");
                    JSONArrayPoxy data = op.getJSONArrayOrNull("data");
                    // The list is filled only when "success" is 0 and a "data" array is present.
                    // In every other case the server's "message" is shown instead.
                    if (success == 0 && data != null) {
                        List<PowerpointTemplatePreviewInfo> pptPreivewInfo = new Gson().fromJson(data.toString(), new TypeToken<List<PowerpointTemplatePreviewInfo>>() {
                        }.getType());
                        ArrayList<PowerpointTemplateTypeInfo> pptTypeInfo = PowerpointTemplateTypeInfo.tolist(pptPreivewInfo);
                        adapter.setData(pptTypeInfo);
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError e) {
                // Only error code 101 shows a long toast; other errors are silent.
                if (e != null && e.getErrorCode() == 101) {
                    showLongToast("网络连接错误，请稍后再试！");
                }
            }

            @Override
            public void onProgress(int currentRate, int rateCount) {

            }
        };

        HttpSetting setting = new HttpSetting();
        SharedPreferences sp = getSharedPreferences("education_doamin", MODE_PRIVATE);
        // Read from the same "education_doamin" preferences that the list screen writes to.
        // Defaults to an empty string when the key has never been stored.
        String new_ppt_from = sp.getString("new_ppt_from", "");
        // Uses the plain template list unless both a project id and a "from" value exist. With id
        // 42 and a stored value v, the function id becomes
        // "document_templates?project_id=42&from=v".
        if (videoPrjId == -1 || StringUtils.isEmpty(new_ppt_from)) {
            setting.setFunctionId("document_templates");
        } else {
            setting.setFunctionId("document_templates?project_id=" + videoPrjId + "&from=" + new_ppt_from);
        }
        setting.setUrl("https://api.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setHttp_type(1);
        task.executes(setting);
    }

}
