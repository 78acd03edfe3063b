/*
 * Shows how many glucose and hypertension alerts were raised today, and sends taps on to two
 * follow-up screens. init sets the title and back button, wires the four clickable views in
 * initView, then requests the alert counts once. The response fills the two counters. onClick
 * sends the "look more" rows to ExceptionalWarningTwoActivity with only a device extra. It sends
 * the detail rows to ExceptionWarningDetailActivity with the device and today's date.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;

public class ExceptionalWarningActivity extends BaseActivity implements View.OnClickListener {

    //查看更多
    private RelativeLayout look_more_glucose;
    private RelativeLayout look_more_hypertension;
    //异常警告的人数
    private TextView warning_glucose_people_num;
    private TextView warning_hypertension_people_num;
    //进入异常警告详情的按钮
    private LinearLayout warning_detail_glucose;
    private LinearLayout warning_detail_hypertension;

    /**
     * Computed from the clock once, when the activity object is created, and never refreshed, so
     * every later detail tap reuses this same value.
     */
    private String todayDate = DateUtil.getYearMonthDay(System.currentTimeMillis());

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_exceptional_warning);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.exceptional_warning);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        // The counts are fetched here with the progress bar shown; nothing else in this screen
        // triggers the request again.
        loadExceptionalWarningTodayData(true);
    }

    private void initView() {
        look_more_glucose = (RelativeLayout) findViewById(R.id.look_more_glucose);
        look_more_hypertension = (RelativeLayout) findViewById(R.id.look_more_hypertension);
        warning_glucose_people_num = (TextView) findViewById(R.id.warning_glucose_people_num);
        warning_hypertension_people_num = (TextView) findViewById(R.id.warning_hypertension_people_num);
        warning_detail_glucose = (LinearLayout) findViewById(R.id.warning_detail_glucose);
        warning_detail_hypertension = (LinearLayout) findViewById(R.id.warning_detail_hypertension);
        // All four views share this activity as their listener, and onClick tells them apart by
        // view id.
        look_more_glucose.setOnClickListener(this);
        look_more_hypertension.setOnClickListener(this);
        warning_detail_glucose.setOnClickListener(this);
        warning_detail_hypertension.setOnClickListener(this);
    }

    /**
     * 获取今天接受到异常警报的人数据
     */
    public void loadExceptionalWarningTodayData(boolean show_progressbar) {
        HttpTask task = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult result) {
                // A null result or a missing JSON body is ignored without any message, leaving
                // both counters unchanged.
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int code = json.getIntOrNull("success");
                    String msg = json.getStringOrNull("message");
                    // A success value of 0 marks success; any other value shows the server's
                    // message as a toast. On success with no data object, nothing is updated.
                    if (0 == code) {
                        JSONObjectProxy data = json.getJSONObjectOrNull("data");
                        if (null != data) {
                            int Hypertension = data.getIntOrNull("today_hypertension_alerts");
                            int glucose = data.getIntOrNull("today_glucose_alerts");
                            // Each count gets the 人 suffix, e.g. a today_hypertension_alerts of 3
                            // is displayed as 3人.
                            warning_hypertension_people_num.setText(Hypertension + "人");
                            warning_glucose_people_num.setText(glucose + "人");
                        }
                        // 成功
                    } else {
                        Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onError(HttpError e) {
                // Only error code 101 is reported to the user; any other error leaves the screen
                // unchanged without feedback.
                if (e != null && e.getErrorCode() == 101) {

                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onProgress(int progress, int max) {

            }

        };
        // The caller decides whether HttpTask shows its progress bar; the request goes to the
        // alerts function and expects a JSON response.
        task.setShow_progressbar(show_progressbar);
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("alerts");
        setting.setUrl("https://work.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    @Override
    public void onClick(View v) {
        // Both intents are built on every click, but only the one matching the clicked id is
        // started. The more screen receives just the device, while the detail screen also receives
        // the fixed todayDate.
        Intent intent = new Intent(getCurrentActivity(), ExceptionalWarningTwoActivity.class);
        Intent detail_intent = new Intent(getCurrentActivity(), ExceptionWarningDetailActivity.class);
        switch (v.getId()) {
            //查看更多血糖报警
            case R.id.look_more_glucose:
                // The device strings glucose and hypertension are read back by
                // ExceptionalWarningTwoActivity as its device extra and put into its request
                // there.
                intent.putExtra("device", "glucose");
                startActivity(intent);
                break;
            //查看今天的血糖报警
            case R.id.warning_detail_glucose:
                detail_intent.putExtra("device", "glucose");
                detail_intent.putExtra("date", todayDate);
                startActivity(detail_intent);
                break;
            //查看更多血压报警
            case R.id.look_more_hypertension:
                intent.putExtra("device", "hypertension");
                startActivity(intent);
                break;
            //查看今天的血压报警
            case R.id.warning_detail_hypertension:
                detail_intent.putExtra("device", "hypertension");
                detail_intent.putExtra("date", todayDate);
                startActivity(detail_intent);
                break;

        }
    }
}
