/*
 * Redeems an invitation code for projects and lists the projects saved locally for the current
 * user. The list comes from ProjectDBHelper when the screen opens. Submitting a non-empty code
 * posts it as JSON to "projects/join" and shows the server's notice or error message in a dialog.
 * When the reply carries projects, they are stored and the list is reloaded. A clear button beside
 * the field appears only while it holds non-blank text.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ProjectAdapter;
import com.garlalin.doctor.bean.InvitationCode;
import com.garlalin.doctor.bean.InvitationInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class InvitationCodeActivity extends BaseActivity {
    private EditText invitationEt;
    private Button submit_btn;
    private ListView listview;
    private ProjectAdapter adapter;
    private List<InvitationInfo> projects;
    private String invitation;
    private ImageButton invitation_clear;
    /**
     * Fetched once in init and used by hideKeyboard.
     */
    private InputMethodManager manager;

    /**
     * One dialog is built in initView and reused for every reply; its content view is set each
     * time it is shown.
     */
    private AlertDialog dlg;

    @Override
    protected void setCurrentContentView() {
        this.setContentView(R.layout.invitation_code_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setTitleText(R.string.invitation_code);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initView must run first, because it creates the adapter that initData fills and the
        // dialog that the request callbacks show.
        initView();
        initData();
    }

    private void initData() {
        // The project list is read from the database when the screen opens and after new projects
        // are stored.
        projects = ProjectDBHelper.getKindProjects(getUser_id(), getCurrentActivity());
        adapter.setData(projects);
    }

    private void initView() {
        invitationEt = (EditText) findViewById(R.id.invitation_code_et);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        invitation_clear = (ImageButton) findViewById(R.id.invitation_clear);
        invitationEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming first means text made only of spaces keeps the clear button hidden.
                String ed = s.toString().trim();
                if (ed != null && ed.length() > 0) {
                    invitation_clear.setVisibility(View.VISIBLE);
                } else {
                    invitation_clear.setVisibility(View.GONE);
                }
            }
        });

        invitation_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitationEt.setText("");
            }
        });

        listview = (ListView) findViewById(R.id.project_list);
        adapter = new ProjectAdapter(getCurrentActivity());
        listview.setAdapter(adapter);

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The trimmed code is kept in a field so invitationCodeValidate and the request
                // body use the same value; the keyboard is hidden before the check.
                InvitationCodeActivity.this.invitation = invitationEt.getText().toString().trim();
                if (invitationCodeValidate()) {
                    Gson gson = new Gson();
                    InvitationCode code = new InvitationCode();
                    code.setCode(InvitationCodeActivity.this.invitation);
                    // Gson serializes the InvitationCode bean into the JSON body.
                    loadData(gson.toJson(code), true);
                }
            }
        });

        dlg = new AlertDialog.Builder(this).create();
    }

    /**
     * 邀请码非空校验
     *
     * @return 验证结果
     */
    private boolean invitationCodeValidate() {

        // Because the text is trimmed before this check, a code of only spaces becomes empty and
        // is rejected without a request or a message.
        return invitation != null && !invitation.equals("");
    }

    private void loadData(String jsonobject, final boolean show) {

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int i, int j) {

            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 gets a toast; any other error, or a null one, shows nothing.
                if (httpError != null && httpError.getErrorCode() == 101) {//没有网络连接
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // On success 0 the notice is shown even when no projects come back. Projects
                    // are stored under the current user, and the list is reread, only when the
                    // array parses to at least one entry. Any other success value shows the server
                    // message in the same dialog.
                    if (success == 0) {
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        String notice = data.optString("notice");
                        showDialog(notice);
                        JSONArrayPoxy new_data = data.getJSONArrayOrNull("projects");
                        if (new_data != null) {
                            Gson gson = new Gson();
                            // The projects array is turned back into text and parsed by Gson into
                            // InvitationInfo beans.
                            List<InvitationInfo> infos = gson.fromJson(new_data.toString(), new TypeToken<List<InvitationInfo>>() {
                            }.getType());
                            if (infos != null && infos.size() > 0) {
                                ProjectDBHelper.insertProjects(infos, getCurrentActivity(), getUser_id());
                                initData();
                            }
                        }
                    } else {
                        showDialog(message);
                    }
                }
            }

            private void showDialog(String notice) {
                // The dialog is shown first and then its window content is replaced with
                // dialog_project, so each call sets the layout, the text and the confirm handler
                // anew.
                dlg.show();
                Window window = dlg.getWindow();
                window.setContentView(R.layout.dialog_project);
                TextView textview = (TextView) window.findViewById(R.id.welcome_msg);
                TextView confirm = (TextView) window.findViewById(R.id.confirm);
                textview.setText(notice);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.cancel();
                    }
                });
            }


        };


        // A type-2 JSON request to the "projects/join" function, started through execute.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("projects/join");
        httpSetting.setUrl("https://work.app-backend.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpSetting.setJsonParams(jsonobject);
        httpTask.execute(httpSetting);
    }

    private void hideKeyboard() {
        Window w = getWindow();
        // Skips the call when the window's soft-input mode is already the hidden state; when no
        // view has focus, there is no window token to hide from.
        if (w.getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
