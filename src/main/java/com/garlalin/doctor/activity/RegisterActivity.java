/*
 * Runs the doctor sign-up screen, where the user enters a phone number, requests a text or voice
 * verification code, types that code and a password, and submits them. Each of the three requests
 * builds a JSON body from the form fields and sends it through an HttpTask to the same base URL
 * with a different function id; the task's callbacks then show toasts and change screen state. A
 * successful code request starts a background thread that sends one message per second to a
 * handler created on the main thread, which counts lefttime down on the retry label and re-enables
 * the label at the end. A successful sign-up stores the returned profile in the user database and
 * in the "androidClient" preferences, then returns RESULT_OK and closes.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActivityHandlerInterface itself instead of extending BaseActivity, so it supplies its
 * own handler, HTTP state and user preference accessors; it is also the click listener for both
 * clear buttons.
 */
public class RegisterActivity extends Activity implements ActivityHandlerInterface, OnClickListener{
    private EditText user_name, password;
    private Button register;
    private CheckBox check_agreement;
    private TextView agreement;
    private TextView show_password;
    private TextView no_received_sms_code, retry, sms_input;
    private ImageButton pwd_clear, phone_clear;
    private Button left_btn;

    // 验证码180秒倒计时
    private int defaulttime = 60 * 3;
    /**
     * Seconds still to wait before another code request; it is decremented on the main thread and
     * reset to defaulttime by the last tick of a countdown.
     */
    private int lefttime = defaulttime;
    /**
     * Created once in onCreate and reused; each successful code request wraps it in a new Thread.
     */
    private CalculateTime runnable;
    private Handler handler;
    /**
     * The most recent countdown thread, kept so onDestroy can interrupt it; null until the first
     * successful code request.
     */
    private Thread countThread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands this activity to the application object before the superclass setup runs.
        GarlalinDoctorApplication.getInstance().setAhi(RegisterActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        // Created on the main thread, so messages sent from the countdown thread are handled here,
        // where the views may be updated.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Worked example: starting at 180, ticks 1 to 179 show 179 down to 1; tick 180
                // brings lefttime to 0 without changing the label, so "1秒后可重发" stays; tick 181
                // sees 0, restores the label and its click, and resets the counter to 180 for the
                // next request.
                if (msg.what == 0) {
                    if (lefttime > 0) {
                        lefttime--;
                        if (0 != lefttime)
                            retry.setText(lefttime + "秒后可重发");

                    } else {

                        retry.setText("获取验证码");
                        retry.setClickable(true);
                        lefttime = defaulttime;
                    }
                }
            }
        };
        initView();
        // Only started once get_sms receives a success value of 0.
        runnable = new CalculateTime();
    }

    /**
     * Finds every view, wires the listeners and hides both clear buttons at the start; onCreate
     * calls it after setContentView, which must come first for findViewById to find these views.
     */
    private void initView() {
        pwd_clear = (ImageButton) findViewById(R.id.pwd_clear);
        pwd_clear.setOnClickListener(this);
        pwd_clear.setVisibility(View.GONE);
        phone_clear = (ImageButton) findViewById(R.id.phone_clear);
        phone_clear.setOnClickListener(this);
        phone_clear.setVisibility(View.GONE);

        TextView title_tv = (TextView) findViewById(R.id.title_text);
        title_tv.setText(R.string.register);
        // left_btn must be assigned before setTitleLeftBtn, which dereferences it.
        left_btn = (Button) findViewById(R.id.left_btn);
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        user_name = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        register = (Button) findViewById(R.id.register);
        agreement = (TextView) findViewById(R.id.agreement);
        no_received_sms_code = (TextView) findViewById(R.id.no_received_sms_code);
        check_agreement = (CheckBox) findViewById(R.id.check_agreement);
        retry = (TextView) findViewById(R.id.retry);
        sms_input = (TextView) findViewById(R.id.sms_input);
        register.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });
        show_password = (TextView) findViewById(R.id.show_password);
        show_password.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label's own text is the toggle state: each tap swaps the transformation
                // between hidden and plain and flips the label; a label matching neither string
                // does nothing.
                if (show_password.getText().toString().equals("显示密码")) {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    show_password.setText("隐藏密码");
                    // Puts the cursor back at the end after the transformation swap, so typing
                    // continues after the existing characters.
                    password.setSelection(password.getText().toString().length());

                } else if (show_password.getText().toString().equals("隐藏密码")) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    show_password.setText("显示密码");
                    password.setSelection(password.getText().toString().length());

                }
            }
        });
        check_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Log.D) Log.d("RegisterActivity", "initCheckBox.mAccept.CheckedChangeListener.onCheckedChanged");
                // Sign-up can be tapped only while the agreement box is checked; unchecking it
                // disables the button again.
                if (isChecked) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });
        agreement.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the licence agreement in SimpleWebView, passing the page address, a title
                // and a finish flag as extras.
                Intent intent = new Intent(RegisterActivity.this, SimpleWebView.class);
                intent.putExtra("url", "https://app.example/agreement_doc.html");
                intent.putExtra("title", "软件许可协议");
                intent.putExtra("finish", true);
                startActivity(intent);
            }
        });
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before the request so repeated taps send nothing more. It becomes
                // clickable again on a blank number, a failed request, a non-zero success value, or
                // when the countdown ends.
                retry.setClickable(false);
                get_sms();
            }
        });

        // The voice-code dialog is offered only when the phone field holds non-blank text, since
        // the call request sends that number.
        no_received_sms_code.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (user_name.getText() == null || "".equals(user_name.getText().toString().trim())) {
                    Toast.makeText(RegisterActivity.this, R.string.login_input_empty_hint, Toast.LENGTH_SHORT).show();
                } else {
                    showDialog();
                }
            }
        });
        user_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field holds a non-blank value; whitespace
                // alone hides it.
                String name = user_name.getText().toString();
                if (name != null && name.trim().length() > 0) {
                    phone_clear.setVisibility(View.VISIBLE);
                } else {
                    phone_clear.setVisibility(View.GONE);
                }

            }
        });
        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as for the phone field: pwd_clear stays hidden for empty or
                // whitespace-only input.
                String pwd = password.getText().toString();
                if (pwd != null && pwd.trim().length() > 0) {
                    pwd_clear.setVisibility(View.VISIBLE);
                } else {
                    pwd_clear.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one toast and
     * returning false; only a fully valid form returns true. The blank checks use trimmed text,
     * while the format checks below use the raw text.
     */
    private boolean checkInput() {
        boolean flag = false;
        if (user_name.getText() == null || "".equals(user_name.getText().toString().trim())) {
            Toast.makeText(this, R.string.login_input_empty_hint, Toast.LENGTH_SHORT).show();
        } else if (password.getText() == null || "".equals(password.getText().toString().trim())) {
            Toast.makeText(this, R.string.password_input_empty_hint, Toast.LENGTH_SHORT).show();
        } else if (sms_input.getText() == null || "".equals(sms_input.getText().toString().trim())) {
            Toast.makeText(this, R.string.sms_format_error, Toast.LENGTH_SHORT).show();
        } else {
            String name = user_name.getText().toString();
            String pass = password.getText().toString();
            String sms = sms_input.getText().toString();

            // A phone number must be exactly 11 characters and start with 1, so "13800000000"
            // passes and "1380000000" fails; the password must be 6 to 20 characters inclusive and
            // the code exactly 6.
            if (name == null || name.length() != 11 || !name.startsWith("1")) {
                Toast.makeText(this, R.string.phone_format_error, Toast.LENGTH_SHORT).show();
            } else if (pass == null || pass.length() < 6 || pass.length() > 20) {
                Toast.makeText(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
            } else if (sms == null || sms.length() != 6) {
                Toast.makeText(this, R.string.sms_format_error, Toast.LENGTH_SHORT).show();
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Nothing is sent unless checkInput passes; the body carries the phone number, password and
     * code exactly as entered.
     */
    private void register() {
        JSONObject jsonObject = null;
        if (checkInput()) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("mobile_num", user_name.getText().toString());
                jsonObject.put("password", password.getText().toString());
                jsonObject.put("code", sms_input.getText().toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // onEnd treats the response as a success only when success equals 0 and a data object
            // is present.
            HttpTask httpTask = new HttpTask(RegisterActivity.this) {

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress, int max) {

                }

                @Override
                public void onEnd(HttpResult result) {

                    if (result == null || result.getJsonObject() == null) {
                        Toast.makeText(getCurrentActivity(), "", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObjectProxy json = result.getJsonObject();

                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    JSONObjectProxy data = json.getJSONObjectOrNull("data");
                    // On success, Gson maps the data object onto UserProfileInfo by field name and
                    // initUser takes over; any other outcome shows the server's message.
                    if(success == 0 && data != null){
                        Gson gson = new Gson();
                        UserProfileInfo user = gson.fromJson(data.toString(), new TypeToken<UserProfileInfo>() {
                        }.getType());
                        initUser(user);
                    }else{
                        Toast.makeText(getCurrentActivity(),message,Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(HttpError error) {
                    if (error != null) {
                        // Only error code 101 shows a message; other codes and a null error are
                        // silent and leave the form as it was.
                        switch (error.getErrorCode()) {
                            case 101:
                                Toast.makeText(RegisterActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            };

            // Same base URL, JSON type and http type 2 as the other two requests; only the
            // function id and the body differ.
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setJsonParams(jsonObject.toString());
            httpSetting.setFunctionId("doctors/sign_up");
            httpSetting.setUrl("https://app.example/dapi/v3/");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            httpTask.executes(httpSetting);
        }
    }
    /**
     * Requests a text-message code for the entered number. The caller has already made retry
     * unclickable, so every path that ends without a countdown restores it: a blank number, an
     * empty response, a non-zero success value and any error.
     */
    private void get_sms(){
        JSONObject jsonObject = null;
        if(user_name.getText() == null || "".equals(user_name.getText().toString().trim())){
            Toast.makeText(RegisterActivity.this,R.string.login_input_empty_hint,Toast.LENGTH_SHORT).show();
            retry.setClickable(true);
        }else{
            jsonObject = new JSONObject();
            try {
                jsonObject.put("mobile_num", user_name.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpTask httpTask = new HttpTask(this) {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(HttpResult result) {
                    if (result == null || result.getJsonObject() == null) {
                        retry.setClickable(true);
                        return;
                    }
                    JSONObjectProxy json = result.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    if (success != 0) {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                        retry.setClickable(true);
                    }else{
                        // 发送成功
                        Toast.makeText(getCurrentActivity(), "验证码发送成功！", Toast.LENGTH_LONG).show();
                        // Success starts the countdown; retry stays unclickable until the
                        // handler's final tick restores it.
                        countThread = new Thread(runnable);
                        countThread.start();
                    }
                }

                @Override
                public void onError(HttpError error) {
                    // Re-enabled before the error is inspected, so any failure, including a null
                    // error, allows a new request.
                    retry.setClickable(true);
                    if (error != null) {
                        switch (error.getErrorCode()) {
                            case 101:
                                Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }

                @Override
                public void onProgress(int progress, int max) {

                }
            };

            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setFunctionId("sms");
            httpSetting.setJsonParams(jsonObject.toString());
            httpSetting.setUrl("https://app.example/dapi/v3/");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            httpTask.executes(httpSetting);
        }
    }

    /**
     * Does nothing for a null profile, leaving the screen open. Otherwise it stores the user in
     * the database, saves the id, phone number and token to preferences, and returns RESULT_OK to
     * the starting activity before closing.
     */
    private void initUser(UserProfileInfo userProfileInfo) {
        if (userProfileInfo != null) {
            UserDBHelper.insertUser(userProfileInfo,getCurrentActivity());
            setUser_id(userProfileInfo.getId());
            setUser_name(userProfileInfo.getMobile_num());
            setUser_token(userProfileInfo.getAuthentication_token());
            setResult(RESULT_OK, new Intent());
            Toast.makeText(getCurrentActivity(), "注册成功！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Keeps no state of its own; it reads defaulttime and handler from the activity, so the one
     * instance can drive each new countdown thread in turn.
     */
    class CalculateTime implements Runnable {

        @Override
        public void run() {
            // Ticks are posted through the handler so the views are only touched on the main
            // thread. This thread only counts time. It posts one tick per second of the countdown
            // plus the final reset tick, and an interrupted sleep is logged and ends the loop.
            for (int i = 0; i <= defaulttime; i++) {
                try {
                    Thread.sleep(1000);// 线程暂停1秒，单位毫秒
                    handler.sendEmptyMessage(0);// 发送消息
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    /**
     * HTTP state lives in a static map keyed by activity instance, so this screen holds at most
     * one entry; AddHttpState replaces it and RemoveHttpState clears it.
     */
    @Override
    public HttpState getHttpState() {
        return BaseActivity.stateMap.get(this);
    }

    @Override
    public void AddHttpState(HttpState state) {
        BaseActivity.stateMap.put(this, state);
    }

    @Override
    public void RemoveHttpState() {
        BaseActivity.stateMap.remove(this);
    }

    /**
     * The user accessors all read and write the private "androidClient" preferences file; getters
     * fall back to 0 or an empty string when nothing is stored, and setters use commit, which
     * writes before returning.
     */
    @Override
    public int getUser_id() {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("user_id", 0);
    }

    @Override
    public String getUser_name() {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("user_name", "");
    }

    @Override
    public String getUser_token() {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("token", "");
    }

    @Override
    public void setUser_name(String user_name) {
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putString("user_name", user_name).commit();
    }

    @Override
    public void setUser_token(String token) {
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putString("token", token).commit();

    }

    @Override
    public void setUser_id(int user_id) {
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putInt("user_id", user_id).commit();

    }

    /**
     * Only logs here; no navigation follows.
     */
    @Override
    public void go_to_login() {
        Log.d("LoginActivity", "重新登录");
    }

    @Override
    protected void onResume() {
        Log.d("LoginActivity", "onResume");
        super.onResume();
    }

    /**
     * Shows the left title button with the given label and listener; only the back label also gets
     * the arrow drawable on its left.
     */
    public void setTitleLeftBtn(int resId, OnClickListener listener) {
        left_btn.setVisibility(View.VISIBLE);
        if (resId == R.string.back) {
            left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back), null, null, null);
        }
        left_btn.setText(resId);
        left_btn.setOnClickListener(listener);
    }
    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
     * size here; without them the icon would have empty bounds and nothing to draw in.
     */
    private Drawable getBtnCompoundDrawable(int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    /**
     * The custom layout is set on the window after show(), replacing the dialog's default content;
     * the OK button requests the voice code and then dismisses the dialog.
     */
    private void showDialog(){
        final AlertDialog dlg = new AlertDialog.Builder(RegisterActivity.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_one_bt_layout.xml文件中定义view内容
        window.setContentView(R.layout.dialog_one_bt_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("主动验证");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("我们将通过电话告知您短信验证码，请注意接听。");
        // 为确认按钮添加事件,请求语音验证码
        Button ok = (Button) window.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                no_received_sms_code();
                dlg.dismiss();
            }
        });
    }

    /**
     * Asks for the code by phone call for the entered number. Its response is not read; only error
     * code 101 shows a message.
     */
    private void no_received_sms_code(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile_num", user_name.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(this) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult result) {
            }

            @Override
            public void onError(HttpError error) {
                if (error != null) {
                    switch (error.getErrorCode()) {
                        case 101:
                            Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };

        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(jsonObject.toString());
        httpSetting.setFunctionId("voice_verify");
        httpSetting.setUrl("https://app.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Clearing a field fires its TextWatcher, which hides the matching clear button again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pwd_clear:
                password.setText("");
                break;
            case R.id.phone_clear:
                user_name.setText("");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and drops queued ticks so none reach the views after destruction.
        if (countThread != null) {
            countThread.interrupt();
        }
        // Passing null removes every pending message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
