/*
 * Lets the user finish sharing an external case link and publish it as a post. `init` reads the
 * link title, URL and description from the intent and `initView` prefills the widgets. The Publish
 * button runs `check()` first and calls `putShareCaseUrl()` only when it passes. That method sends
 * the current widget values as a JSON body through an `HttpTask`. On a success code it bumps the
 * locally stored post count and returns to `MainActivity` with a refresh flag; on any other code
 * it shows the server's message.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCaseUrlTwoActivity extends BaseActivity {
    private TextView case_url;
    private EditText describe_text,case_url_title;
    /**
     * Copies of the intent extras, read once in `init`; they stay null when the extra is absent.
     */
    private String describe_content=null,disease_case_url=null,link_title=null;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_share_case_url_two);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The extras are read before `initView()` runs, because `initView` copies these fields
        // into the widgets.
        disease_case_url=getIntent().getStringExtra("case_url");
        link_title=getIntent().getStringExtra("link_title");
        describe_content=getIntent().getStringExtra("describe_content");
        setTitleText(R.string.share_case_url_two);
        initView();
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard tied to `describe_text`'s window before closing, so it
                // does not stay up over the previous screen.
                hideInput(getCurrentActivity(), describe_text);
                finish();
            }
        });

        setTitleBtnRight(R.string.publish, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // `check()` shows its own toast on failure, so no request is sent and nothing else
                // happens here.
                if (check())
                    putShareCaseUrl();
            }
        });

    }

    private void initView() {
        describe_text=(EditText)findViewById(R.id.describe_text);
        describe_text.setText(describe_content);
        case_url=(TextView)findViewById(R.id.case_url);
        case_url.setText(disease_case_url);
        case_url_title=(EditText)findViewById(R.id.case_url_title);
        case_url_title.setText(link_title);

    }

    /**
     * Returns true only when the trimmed title is non-empty and the trimmed description is at most
     * 3000 characters. An empty description is accepted. The title is tested first, so only one
     * toast shows: an empty title with a 3500-character description reports only the missing
     * title.
     */
    private boolean check() {
        boolean result=false;
        String describe_text_content = describe_text.getText().toString().trim();
        String case_url_title_content = case_url_title.getText().toString().trim();
        if (StringUtils.isEmpty(case_url_title_content)) {
            Toast.makeText(this, "请输入分享病例标题", Toast.LENGTH_SHORT).show();

        } else if (describe_text_content.length() > 3000) {
            Toast.makeText(this, "请将描述文字控制在3000字内", Toast.LENGTH_SHORT).show();

        } else {
            result=true;


        }
        return result;
    }

    public void putShareCaseUrl(){
        JSONObject putCaseUrlJson=new JSONObject();
        try {
            // Values are read again from the widgets, not from the intent fields, so edits made on
            // this screen are what gets sent.
            putCaseUrlJson.put("link_title",case_url_title.getText().toString().trim());
            putCaseUrlJson.put("link_url",case_url.getText().toString().trim());
            putCaseUrlJson.put("content",describe_text.getText().toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTask httpTask=new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null
                        && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult
                            .getJsonObject();
                    // A `success` value of 0 is the only case treated as accepted; any other value
                    // shows the server's `message` instead.
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy
                            .getStringOrNull("message");
                    if (success == 0) {
                        // Updates the cached profile in the local database without asking the
                        // server, so the post count goes from, say, 7 to 8 right away.
                        UserProfileInfo userProfileInfo=UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
                        int tweets_count=userProfileInfo.getTweets_count();
                        tweets_count=tweets_count+1;
                        userProfileInfo.setTweets_count(tweets_count);
                        UserDBHelper.updateDynamicData(userProfileInfo, getCurrentActivity());
                        Toast.makeText(getCurrentActivity(), "发表成功",
                                Toast.LENGTH_SHORT).show();

                        Intent to_main_activity=new Intent(ShareCaseUrlTwoActivity.this, MainActivity.class);
                        // With CLEAR_TOP, the activities above an existing `MainActivity`, this
                        // one included, are removed from the stack. The `refresh` extra is passed
                        // to `MainActivity` as true.
                        to_main_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        to_main_activity.putExtra("refresh",true);
                        startActivity(to_main_activity);
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 produces a message; any other error, or a null error, ends
                // silently.
                if (httpError != null
                        && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int total) {

            }
        };
        // The progress bar is shown while the task runs, and these settings send the JSON body to
        // the `tweets/create_external_link_tweet` function under the given base URL.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting= new HttpSetting();
        httpSetting.setFunctionId("tweets/create_external_link_tweet");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(putCaseUrlJson.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);



    }

    /**
     * Looks up the `InputMethodManager` from the given context and hides the keyboard attached to
     * `input`'s window, with no extra flags.
     */
    public static void hideInput(Context context, View input) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
