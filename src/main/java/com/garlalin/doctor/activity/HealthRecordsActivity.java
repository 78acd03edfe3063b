/*
 * Lists the health-record sections of one patient and opens each one in HealthContentActivity.
 * loadHealth fetches the section list for the patient id from the intent, fills the adapter, and
 * switches between the list and an error or empty panel. When an opened section returns
 * EDIT_ACTION, the list is fetched again so it reflects the saved form.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.HealthListAdapter;
import com.garlalin.doctor.bean.HealthTitleInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class HealthRecordsActivity extends BaseActivity {

    private ListView health_list;
    private HealthListAdapter adapter;
    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;
    private Button retry;

    /**
     * Read from the intent with 0 as the default; it forms part of the request path, e.g. 42 gives
     * patients/42/profiles/list.
     */
    private int patient_id;//跳转过来的id
    /**
     * Request code matched in onActivityResult to know that a section form has returned.
     */
    private final int health_content_request = 11;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.health_records_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id=getIntent().getIntExtra("patient_id",0);
        setTitleText(R.string.health_records);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        health_list = (ListView) findViewById(R.id.health_list);
        adapter = new HealthListAdapter(getCurrentActivity());
        health_list.setAdapter(adapter);
        health_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                HealthTitleInfo item = adapter.getItem(position);
                //此处需要加判断是读档页面还是编辑页面
                Intent intent = new Intent(getCurrentActivity(), HealthContentActivity.class);
                // The section's target becomes the function id that HealthContentActivity loads
                // and saves with; read is false, so the form opens editable.
                intent.putExtra("fun", item.getTarget());
                intent.putExtra("read",false);
                intent.putExtra("title",item.getName());
                startActivityForResult(intent,health_content_request);
            }
        });
        initErrorView();
        loadHealth();
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);
        error_img = (ImageView) findViewById(R.id.error_img);
        error_text = (TextView) findViewById(R.id.error_text);
        retry = (Button) findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    private void disableErrorView() {
        health_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    /**
     * Network-failure state: hides the list and shows the panel with the retry button.
     */
    private void setErrorView() {
        health_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("网络不给力");
        error_img.setImageResource(R.drawable.no_wifi);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Empty state uses the same panel as the error state but hides retry.
     */
    private void setEmptyView() {
        health_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("还没有创建分组");
        error_img.setImageResource(R.drawable.empty);
        retry.setVisibility(View.GONE);
    }

    private void loadHealth() {
        HttpTask task = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }
            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy jsonAll = result.getJsonObject();
                    int success = jsonAll.getIntOrNull("success");
                    String message = jsonAll.getStringOrNull("message");
                    if (success == 0) {
                        // A good response shows the list again, clearing any earlier error or
                        // empty panel.
                        disableErrorView();
                        // 将json解析为对象，并装入对象的集合传入adapter，在adapter当中数据显示的格式进行处理

                        JSONArrayPoxy datajson = jsonAll
                                .getJSONArrayOrNull("data");
                        if (datajson != null) {
                            // Gson maps each object in the data array to a HealthTitleInfo.
                            Gson gson = new Gson();
                            List<HealthTitleInfo> list = gson.fromJson(
                                    datajson.toString(),
                                    new TypeToken<List<HealthTitleInfo>>() {
                                    }.getType());
                            adapter.setData(list);
                        }
                        // Checked even when data is missing, so a successful response with no
                        // sections shows the empty panel.
                        if (adapter.getCount() <= 0)
                            setEmptyView();
                    } else {
                        // A non-zero success shows the server message and leaves the current views
                        // unchanged.
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onProgress(int progress, int max) {
            }
            @Override
            public void onError(HttpError error) {
                if (error != null) {
                    if (error.getErrorCode() == 101) {
                        // With rows already shown, a network error only shows a toast and the old
                        // list stays visible; with no rows the error panel replaces the list.
                        // Other error codes do nothing.
                        if (adapter.getCount() > 0) {
                            Toast.makeText(getCurrentActivity(),
                                    "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                        } else {
                            setErrorView();
                        }

                    }
                }
            }
        };
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("patients/" + patient_id + "/profiles/list");
        setting.setUrl("https://api.clinic.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case health_content_request:
                    // A back press without saving never reaches this, because the form then sets
                    // no result and resultCode is not RESULT_OK.
                    if(HealthContentActivity.EDIT_ACTION.equals(intent.getAction())){
                        loadHealth();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
