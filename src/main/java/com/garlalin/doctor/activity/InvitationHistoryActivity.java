/*
 * Fetches the invitations the user has sent and lists them, or shows an empty-state panel when
 * there are none. initView wires the list, adapter and error views and starts loadData. The reply
 * either fills InvitationMessageAdapter and hides the panel, or calls setEmptyView, which fills
 * the error views with the no-history text and image.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.InvitationMessageAdapter;
import com.garlalin.doctor.bean.InvitationMessage;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class InvitationHistoryActivity extends BaseActivity {

    private ListView history_hospital;
    private InvitationMessageAdapter adapter;

    private List<InvitationMessage> list;

    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;

    @Override
    protected void setCurrentContentView() {
        this.setContentView(R.layout.invitation_history_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.invitation_history);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    /**
     * The list and the error panel are toggled as a pair: this method and disableErrorView each
     * hide one and show the other.
     */
    private void setEmptyView() {
        history_hospital.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText(R.string.no_invitation_history);
        error_img.setImageResource(R.drawable.no_invitation_history);
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);
        error_img = (ImageView) findViewById(R.id.error_img);
        error_text = (TextView) findViewById(R.id.error_text);
    }

    private void initView() {
        history_hospital = (ListView) findViewById(R.id.xlistview_history_hospital);
        adapter = new InvitationMessageAdapter(this);

        // The error views are looked up before loadData, so setEmptyView and disableErrorView can
        // use them when the reply arrives.
        initErrorView();

        loadData();

        history_hospital.setAdapter(adapter);
    }

    private void disableErrorView() {
        history_hospital.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    private void loadData() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    String msg = jSONObjectProxy.getStringOrNull("message");
                    int success = jSONObjectProxy.getIntOrNull("success");

                    if (success == 0) {
                        JSONArrayPoxy jsonArrayPoxy = jSONObjectProxy.getJSONArrayOrNull("data");

                        Gson gson = new Gson();
                        // A missing data array gives a null list, which leads to the empty-state
                        // panel just as an empty one does.
                        list = jsonArrayPoxy == null ? null : gson.<List<InvitationMessage>>fromJson(jsonArrayPoxy.toString(), new TypeToken<List<InvitationMessage>>() {}.getType());
                        if (list != null && list.size() > 0) {
                            adapter.setData(list);
                            disableErrorView();
                        } else {
                            setEmptyView();
                        }
                    } else {
                        // Any success value other than 0 shows a fixed failure toast instead of
                        // the server message and leaves the list as it was.
                        showLongToast("发送失败");
                    }
                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 or an empty message shows the no-network toast.
                if (101 == httpError.getErrorCode() || httpError.getMessage().equals("")) {
                    showLongToast("没有网络");
                }
            }

        };

        httpTask.setShow_progressbar(true);//显示进度条
        HttpSetting httpSetting = new HttpSetting();
        // The function id is built by ConstFuncId from "inviter"; no JSON body or HTTP type is
        // set, and the request starts through executes.
        httpSetting.setFunctionId(ConstFuncId.getInvitationInfo("inviter"));
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setUrl("https://work.app-backend.example/dapi/v3/");
        httpTask.executes(httpSetting);
    }
}
