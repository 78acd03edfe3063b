/*
 * Shows one medical assistant's profile: the name and avatar come from the parcel passed by the
 * list screen and appear at once, then a request keyed by the assistant's id fills in the
 * speciality and experience text. When the device is offline at start, a retry view covers the
 * content and reruns the same request when tapped. A successful response swaps the retry view back
 * for the content.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CloudocAssistantsInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyScrollView;

/**
 * 医助详情
 */
public class CloudocAssistantDetailActivity extends BaseActivity {

    private ImageLoader imageLoader;
    private CloudocAssistantsInfo cloudocAssistantsInfo;

    private TextView assistant_good;// 擅长
    private TextView practice_experience;// 从医经验
    private CircularImage assistant_head_img;// 医助头像
    private TextView cloudoc_assistant_name;//医助姓名
    private RelativeLayout no_network_refresh;
    private MyScrollView scrollview_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_cloudoc_assistant_detail);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        imageLoader = new ImageLoader(getCurrentActivity());
        // The launching intent must carry this parcel; the title and name are read from it
        // immediately, before any network call.
        cloudocAssistantsInfo = getIntent().getParcelableExtra(
                "cloudocAssistantsInfo");
        setTitleText(cloudocAssistantsInfo.getName());
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CloudocAssistantDetailActivity.this.finish();
            }
        });
        initView();
        loadPersonalInfo();
    }

    private void initView() {
        assistant_head_img = (CircularImage) findViewById(R.id.assistant_head_img);
        assistant_good = (TextView) findViewById(R.id.assistant_good);
        practice_experience = (TextView) findViewById(R.id.practice_experience);
        cloudoc_assistant_name =(TextView)findViewById(R.id.cloudoc_assistant_name);
        scrollview_layout = (MyScrollView) findViewById(R.id.scrollview_layout);
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        // The name and avatar are filled from the parcel before loading, so they show even if the
        // detail request fails.
        cloudoc_assistant_name.setText(cloudocAssistantsInfo.getName());
        imageLoader.displayImage(assistant_head_img, cloudocAssistantsInfo.getAvatar_url(), null,
                R.drawable.default_user_photo);
        // The retry view is wired only when offline at start; a later successful response hides it
        // again and shows the content.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            scrollview_layout.setVisibility(View.GONE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadPersonalInfo();
                }
            });

        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    /**
     * 加载个人信息
     */
    private void loadPersonalInfo() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }
                JSONObjectProxy jsonObject = httpResult.getJsonObject();
                int success = jsonObject.getIntOrNull("success");
                String message = jsonObject.getStringOrNull("message");
                // A success value of 0 means the data is usable; any other value shows the server
                // message as a toast and leaves both text fields as they were.
                if (success == 0) {
                    no_network_refresh.setVisibility(View.GONE);
                    scrollview_layout.setVisibility(View.VISIBLE);
                    JSONObjectProxy jsonObjectProxy = jsonObject
                            .getJSONObjectOrNull("data");
                    if (jsonObjectProxy != null) {
                        String speciality = jsonObjectProxy
                                .getStringOrNull("speciality");
                        String description = jsonObjectProxy
                                .getStringOrNull("description");
                        // An empty or null speciality or description is written as "", so a reload
                        // clears text left over from an earlier response.
                        if (!StringUtils.isEmpty(speciality)) {
                            assistant_good.setText(speciality);
                        } else {
                            assistant_good.setText("");
                        }
                        if (!StringUtils.isEmpty(description)) {
                            practice_experience.setText(description);
                        } else {
                            practice_experience.setText("");
                        }
                    }
                } else {
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int current, int count) {
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError == null) {
                    return;
                }
                // Only error code 101 shows a toast; every other error is ignored.
                if (httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),
                            "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The detail endpoint is built from the parceled assistant's id, so this screen depends on
        // the id passed in by the list screen.
        httpSetting.setFunctionId("clinic/cloudoc_assistants/"
                + cloudocAssistantsInfo.getId() + "/detail");
        httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }
}
