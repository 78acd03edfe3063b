/*
 * First step of sharing a case link: the user types a URL, the server parses it, and the parsed
 * result opens the second step. Tapping next trims the input into the url field, and only a
 * non-empty value starts the request to tweets/url/parsed with a progress indicator. A success
 * reply carrying a data object starts ShareCaseUrlTwoActivity with the link title, the trimmed URL
 * and the parsed content. This page stays open beneath the second step.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCaseUrlActivity extends BaseActivity {
    private Button to_shareurl_two;//下一步
    private EditText case_url;//输入的url
    /**
     * Trimmed input from the last tap on next. The request body and the URL passed on are both
     * read from it, so edits made after the tap are not sent until next is tapped again.
     */
    private String url;
    @Override
    protected void setCurrentContentView() {
        // Set before the layout so the keyboard stays hidden when the page opens, rather than
        // popping up for the URL box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_share_case_url);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.share_case_url_one);
        //返回事件
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();

    }

    /**
     * 初始化控件
     */
    private void initView() {
        case_url = (EditText)findViewById(R.id.case_url);

        //下一步
        to_shareurl_two = (Button)findViewById(R.id.to_shareurl_two);
        to_shareurl_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // Whitespace-only input becomes empty after the trim and is rejected with
                        // a prompt; for example, "  " sends nothing.
                        url = case_url.getText().toString().trim();
                        if (!StringUtils.isEmpty(url)) {
                            loadShareCaseUrl();
                        } else {
                            Toast.makeText(ShareCaseUrlActivity.this, "请填写您要分享的链接", Toast.LENGTH_SHORT).show();
                        }
            }
        });

    }

    /**
     * 请求服务器解析分享链接
     */
    public void loadShareCaseUrl() {
        JSONObject putUrl = new JSONObject();
        try {
            // The request body is {"link_url": url} with the trimmed value.
            putUrl.put("link_url",url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null&&httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // A success code with no data object does nothing; any other code shows the
                    // server's message.
                    if (success == 0) {
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        if(data!=null){
                            String link_title = data.getStringOrNull("link_title");
                            String content = data.getStringOrNull("content");

                            Intent intent = new Intent(ShareCaseUrlActivity.this, ShareCaseUrlTwoActivity.class);
                            intent.putExtra("link_title", link_title);
                            // The URL extra is the user's trimmed input, not a value returned by
                            // the server; describe_content comes from the server's content field.
                            intent.putExtra("case_url", url);
                            intent.putExtra("describe_content",content);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 shows a message; other errors leave the page unchanged
                // without feedback.
                if(httpError!=null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int totalLength, int finishedLength) {

            }
        };
        //显示加载..的进度
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        //方法名
        httpSetting.setFunctionId("tweets/url/parsed");
        httpSetting.setUrl("https://api.doctor-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(putUrl.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
}
