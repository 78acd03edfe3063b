/*
 * Signs a doctor in with a mobile number and password and stores the returned profile before
 * moving on. onCreate registers this activity with the application and wires the input listeners;
 * the login button runs login(), which validates through checkInput(), posts a JSON body through
 * an HttpTask, and hands a successful reply to initUser(). initUser() writes the id, name and
 * token into the "androidClient" shared preferences, saves the user, contact and project rows,
 * then opens either BasicInformationActivity or MainActivity and finishes. The HTTP state for this
 * screen lives in BaseActivity.stateMap under this activity's key.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.bean.TotalProject;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements ActivityHandlerInterface {

    private EditText name_input;
    private EditText password_input;
    private Handler handler;
    private ImageButton name_clear;
    private ImageButton pwd_clear;
    /**
     * Request code for the registration screen, passed to startActivityForResult in the register
     * listener and matched again in onActivityResult.
     */
    public final int register_code = 11;

    private TextView show_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes this activity the application's current ActivityHandlerInterface, set before
        // super.onCreate and before any view exists.
        GarlalinDoctorApplication.getInstance().setAhi(this);
        super.onCreate(savedInstanceState);
        Log.d("LoginActivity", "onCreate");
        setContentView(R.layout.login_layout);
        // Created in onCreate, so the Handler is bound to the main thread's looper; getHandler
        // returns this instance.
        handler = new Handler();
        initView();
    }

    private void initView() {

        name_clear = (ImageButton) findViewById(R.id.name_clear);
        name_clear.setVisibility(View.GONE);
        name_input = (EditText) findViewById(R.id.name_input);
        // Pre-fills the last stored number. getUser_name returns "" when none is saved, so the
        // trim check skips blank values. The name watcher is only attached later in this method,
        // so setText here does not fire it and the clear button has to be shown by hand.
        if (getUser_name() != null && !getUser_name().trim().equals("")) {
            name_input.setText(getUser_name());
            name_input.setSelection(getUser_name().length());
            name_clear.setVisibility(View.VISIBLE);
        }

        pwd_clear = (ImageButton) findViewById(R.id.pwd_clear);
        pwd_clear.setVisibility(View.GONE);
        password_input = (EditText) findViewById(R.id.password_input);
        Button login_button = (Button) findViewById(R.id.login_button);
        TextView forget_password = (TextView) findViewById(R.id.forget_password);
        TextView register = (TextView) findViewById(R.id.register);

        show_password = (TextView) findViewById(R.id.show_password);
        show_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label text itself holds the toggle state, so the layout's initial text must
                // equal one of these two strings exactly or clicks do nothing.
                if (show_password.getText().toString().equals("显示密码")) {// 显示密码
                    password_input.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    show_password.setText("隐藏密码");
                    // Puts the cursor after the last character once the transformation has
                    // changed.
                    password_input.setSelection(password_input.getText().toString().length());
                } else if (show_password.getText().toString().equals("隐藏密码")) {// 隐藏密码
                    password_input.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    show_password.setText("显示密码");
                    password_input.setSelection(password_input.getText().toString().length());
                }
            }
        });
        login_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });
        forget_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RetrievePasswordActivity.class);
                startActivity(intent);
            }
        });
        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Started for a result so onActivityResult can route on to
                // BasicInformationActivity once registration reports RESULT_OK.
                startActivityForResult(intent, register_code);
            }
        });

        name_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String name = name_input.getText().toString();
                // Whitespace-only text counts as empty, so "   " keeps the clear button hidden.
                if (name.trim().length() > 0) {
                    name_clear.setVisibility(View.VISIBLE);
                } else {
                    name_clear.setVisibility(View.GONE);
                }
            }
        });

        name_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which hides the clear button again.
                name_input.setText("");
            }
        });
        password_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String psw = password_input.getText().toString();
                if (psw.trim().length() > 0) {
                    pwd_clear.setVisibility(View.VISIBLE);
                } else {
                    pwd_clear.setVisibility(View.GONE);
                }
            }
        });

        pwd_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                password_input.setText("");
            }
        });
    }


    /**
     * Checks run in a fixed order and only the first failure is shown: empty number, empty
     * password, number format, password length. The number must be 11 characters beginning with
     * "1", and the trimmed password 6 to 20 characters. Example: "1380013800" has 10 characters
     * and shows phone_format_error; "13800138000" with "abc12" fails on the 5-character password.
     */
    private boolean checkInput() {
        boolean result = false;
        if (name_input.getText() == null ||
                "".equals(name_input.getText().toString().trim())) {
            Toast.makeText(this, R.string.login_input_empty_hint,
                    Toast.LENGTH_SHORT).show();
        } else if (password_input.getText() == null ||
                "".equals(password_input.getText().toString().trim())) {
            Toast.makeText(this, R.string.password_input_empty_hint,
                    Toast.LENGTH_SHORT).show();
        } else {
            String user_name = name_input.getText().toString().trim();
            String password = password_input.getText().toString().trim();
            if (user_name.length() == 11 && user_name.startsWith("1")) {

                if (password.length() >= 6 && password.length() <= 20) {
                    result = true;
                } else {
                    Toast.makeText(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.phone_format_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return result;
    }

    /**
     * Sends nothing when checkInput() fails, since that method has already shown the reason.
     */
    private void login() {
        if (checkInput()) {
            JSONObject mainjsonobject = new JSONObject();
            JSONObject subjsonobject = new JSONObject();
            try {
                // Sends the number trimmed, the form that checkInput() validated.
                subjsonobject.put("mobile_num", name_input.getText().toString().trim());
                subjsonobject.put("password", password_input.getText().toString());
                // The body is {"doctor": {"mobile_num": ..., "password": ...}}.
                mainjsonobject.put("doctor", subjsonobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpTask httpTask = new HttpTask(LoginActivity.this) {

                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress, int one_step) {
                }

                // Runs when the request completes; a missing result or body is reported with a
                // toast and stops there.
                @Override
                public void onEnd(HttpResult httpResult) {
                    if (httpResult == null || httpResult.getJsonObject() == null) {
                        Toast.makeText(getCurrentActivity(), "",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObjectProxy jsonObject = httpResult.getJsonObject();
                        // A success value of 0 together with a "doctor" object counts as a
                        // successful sign-in; anything else shows the server's message instead.
                        int success = jsonObject.getIntOrNull("success");
                        String message = jsonObject.getStringOrNull("message");
                        JSONObjectProxy doctor = jsonObject.getJSONObjectOrNull("doctor");
                        if (success == 0 && doctor != null) {
                            Gson gson = new Gson();
                            // Gson maps the "doctor" object onto UserProfileInfo by field name.
                            UserProfileInfo user = gson.fromJson(doctor.toString(),
                                    new TypeToken<UserProfileInfo>() {
                                    }.getType());
                            initUser(user);

                        } else {
                            Toast.makeText(getCurrentActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onError(HttpError httpError) {
                    // Only error code 101 produces a network-error toast; other errors are not
                    // reported.
                    if (httpError != null && httpError.getErrorCode() == 101) {
                        Toast.makeText(LoginActivity.this,
                                "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The request is fully configured before executes() runs it, and the callbacks above
            // handle the reply.
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setJsonParams(mainjsonobject.toString());
            httpSetting.setUrl("https://api.doctorapp.example/doctors/sign_in");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            httpTask.executes(httpSetting);
        }
    }

    /**
     * Resets "software_update" to 0 before the null check, so the reset happens even when user is
     * null. For a non-null user it saves the profile row, the contact entry and the preference
     * values, stores the projects under the user's id, and then navigates.
     */
    private void initUser(UserProfileInfo user) {
        getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putLong("software_update", 0L).commit();
        if (user != null) {
            UserDBHelper.insertUser(user, getCurrentActivity());
            initUserInfo(user);
            // These preference values are what the getters below read back, with defaults 0 and
            // "".
            setUser_id(user.getId());
            setUser_name(user.getMobile_num());
            setUser_token(user.getAuthentication_token());

            // Only lists with at least one entry are copied, so null or empty lists stay unset on
            // the TotalProject.
            TotalProject project = new TotalProject();
            if (user.getJoined_projects() != null && user.getJoined_projects().size() > 0) {
                project.setJoined_projects(user.getJoined_projects());
            }

            if (user.getRecommend_projects() != null && user.getRecommend_projects().size() > 0) {
                project.setRecommend_projects(user.getRecommend_projects());
            }

            ProjectDBHelper.insertAllProjects(project, getCurrentActivity(),
                    user.getId());
            // "init".equals stays false for a null state. The "init" state leads to
            // BasicInformationActivity with the profile passed as "info"; every other state opens
            // MainActivity. Both branches finish this activity, so Back does not return to the
            // login form.
            if ("init".equals(user.getState())) {
                Intent intent = new Intent(this, BasicInformationActivity.class);
                intent.putExtra("info", user);
                startActivity(intent);
                finish();
            } else {

                Intent intent = new Intent(getCurrentActivity(), MainActivity.class);

                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * Copies the profile's display fields into an EaseUser keyed by getEasemob_account(), then
     * saves it under the user's mobile number.
     */
    private void initUserInfo(UserProfileInfo user) {
        EaseUser easeUser = new EaseUser(user.getEasemob_account());
        easeUser.setNick(user.getName());
        easeUser.setAvatar(user.getAvatar_url());
        easeUser.setHospital(user.getHospital());
        easeUser.setDepartment(user.getDepartment());
        easeUser.setLevel(user.getTitle());
        easeUser.setDescription(user.getDescription());
        easeUser.setSpeciality(user.getSpeciality());
        UserDaoFriendAndGroups.saveContact(easeUser, user.getMobile_num());
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    @Override
    public HttpState getHttpState() {
        // stateMap is a shared static map keyed by activity instance, so each activity holds at
        // most one HttpState; AddHttpState overwrites it and RemoveHttpState drops it.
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

    @Override
    public int getUser_id() {
        // Every preference getter and setter here uses the private "androidClient" file; commit()
        // writes synchronously.
        return this.getSharedPreferences("androidClient", MODE_PRIVATE).getInt(
                "user_id",
                0);
    }

    @Override
    public String getUser_name() {
        return this.getSharedPreferences("androidClient", MODE_PRIVATE).getString(
                "user_name",
                "");
    }

    @Override
    public String getUser_token() {
        return this.getSharedPreferences("androidClient", MODE_PRIVATE).getString("token",
                "");
    }

    @Override
    public void setUser_name(String user_name) {
        this.getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putString("user_name", user_name)
                .commit();

    }

    @Override
    public void setUser_token(String token) {
        this.getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putString("token", token)
                .commit();
    }

    @Override
    public void setUser_id(int user_id) {
        this.getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putInt("user_id", user_id)
                .commit();
    }

    @Override
    public void go_to_login() {
        // Only logs a message and starts no navigation.
        Log.d("LoginActivity", "重新登录");
    }

    @Override
    protected void onResume() {
        Log.d("LoginActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful registration the flow goes straight to BasicInformationActivity with
        // no "info" extra, unlike the "init" path in initUser.
        if (resultCode == RESULT_OK && requestCode == register_code) {
            Intent intent = new Intent(getCurrentActivity(), BasicInformationActivity.class);
            startActivity(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
