/*
 * Shows the patients of the group passed in as the "group" extra. The user can add or remove
 * patients, rename the group, delete it, or open the screen that picks message recipients. The
 * group is re-read from the local group table on each load, and its patient ids are turned into
 * patient rows from the local patient table. Rename and delete go to the server first and change
 * the local group table only after the reply reports success 0. The refresh flag records that
 * something changed, and both back paths return RESULT_OK when it is set so the caller can reload.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ContactAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.IdsListInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class GroupingPatientActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * The group shown here. Each run of setGroupPatients replaces it with the stored copy, so its
     * patient ids reflect edits made in the add and delete screens.
     */
    private GroupingInfo group;

    private LinearLayout edit_layout;

    private TextView add_patient, rename, delete_grouping, delete_patient;

    /**
     * Request codes that onActivityResult uses to tell the add-patient and delete-patient screens
     * apart. The two values must stay distinct.
     */
    private final int addPatientRequestCode = 111;

    private final int deletePatientRequestCode = 112;
    /**
     * Set once patients were added or removed or a rename succeeded, and never cleared. It decides
     * whether leaving this screen reports RESULT_OK.
     */
    private boolean refresh;

    private XListView patient_list;
    private ContactAdapter adapter;
    private RelativeLayout error_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.group_patient_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        group = getIntent().getParcelableExtra("group");
        refresh = false;

        // A missing group or a blank name leaves the title empty.
        if (group != null && !TextUtils.isEmpty(group.getName())) {
            setTitleText(group.getName());
        } else {
            setTitleText("");
        }

        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same result logic as onKeyDown, so the title back button and the hardware back
                // key report changes the same way.
                if (refresh) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        setTitleBtnRight(R.string.send_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the group; the select screen reloads the group and its patients from
                // the local database itself.
                Intent intent = new Intent(getCurrentActivity(), GroupingPatientSelectActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
            }
        });

        initView();
    }

    private void initView() {
        add_patient = (TextView) findViewById(R.id.add_patient);
        add_patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), AddPatientToGroupActivity.class);
                intent.putExtra("group", group);
                startActivityForResult(intent, addPatientRequestCode);
            }
        });
        rename = (TextView) findViewById(R.id.rename);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        delete_grouping = (TextView) findViewById(R.id.delete_grouping);
        delete_grouping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
        delete_patient = (TextView) findViewById(R.id.delete_patient);

        // The delete-patient entry is offered only when the group already has patient ids.
        // setGroupPatients repeats this check after each reload.
        if (group.getPatient_ids() != null && group.getPatient_ids().size() > 0) {
            delete_patient.setVisibility(View.VISIBLE);
        } else {
            delete_patient.setVisibility(View.GONE);
        }
        delete_patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), DeletePatientFromGroupActivity.class);
                intent.putExtra("group", group);
                startActivityForResult(intent, deletePatientRequestCode);
            }
        });


        edit_layout = (LinearLayout) findViewById(R.id.edit_layout);
        // Groups of type "doctor" hide the edit layout; every other type shows it.
        if ("doctor".equals(group.getType())) {
            edit_layout.setVisibility(View.GONE);
        } else {
            edit_layout.setVisibility(View.VISIBLE);
        }


        patient_list = (XListView) findViewById(R.id.patient_list);
        adapter = new ContactAdapter(getCurrentActivity());
        // Pull-to-refresh and load-more are both off, which is why onRefresh and onLoadMore below
        // do nothing.
        patient_list.setPullRefreshEnable(false);
        patient_list.setPullLoadEnable(false);
        patient_list.setXListViewListener(this);
        patient_list.setAdapter(adapter);
        patient_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(), PatientDetailActivity.class);
                // The clicked position is shifted down by one before indexing the adapter, so list
                // position 1 opens adapter item 0, and that item's uid goes to
                // PatientDetailActivity.
                intent.putExtra("patient_id", adapter.getItem(position - 1).getUid());
                startActivity(intent);
            }
        });
        initErrorView();
        // Must run last here: it uses patient_list, error_layout and delete_patient, all of which
        // are looked up above.
        setGroupPatients();
    }

    /**
     * 设置分组中的患者
     */
    private void setGroupPatients() {
        // Only a positive id is looked up. The stored row, found by user name, id and type,
        // replaces the copy from the intent, and a null result falls through to the empty view.
        if (group != null && group.getId() > 0) {
            group = GroupDBHelper.getGroup(getUser_name(), group.getId(), group.getType(), getCurrentActivity());
        }
        if (group != null && group.getPatient_ids() != null && group.getPatient_ids().size() > 0) {
            disableErrorView();
            ArrayList<Integer> patient_ids = group.getPatient_ids();

            List<PatientInfo> data = PatientDBHelper.getPatients(getUser_name(), patient_ids, getCurrentActivity());
            // The adapter gets the patient rows in whatever order PatientDBHelper returns them for
            // these ids.
            adapter.setData(data);
        } else {
            // With no patient ids, the list is hidden, the error layout is shown and the
            // send-message title button is hidden, since there is nobody to message.
            setEmptyView();
        }
        if (group.getPatient_ids() != null && group.getPatient_ids().size() > 0) {
            delete_patient.setVisibility(View.VISIBLE);
        } else {
            delete_patient.setVisibility(View.GONE);
        }
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);

    }

    private void disableErrorView() {
        patient_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
        setTitleBtnRightVisibility(View.VISIBLE);
    }

    private void setEmptyView() {
        patient_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        setTitleBtnRightVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }


    private void showInputDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_input_layout);
        TextView tv_title = (TextView) window.findViewById(R.id.title);
        tv_title.setText(R.string.grouping_rename);
        final EditText content_edit = (EditText) window.findViewById(R.id.content_edit);
        // Prefills the current name with the cursor at its end. A null or blank name leaves the
        // field empty.
        if (group.getName() != null && !group.getName().trim().equals("")) {
            content_edit.setText(group.getName());
            content_edit.setSelection(content_edit.getText().length());
        }
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank or whitespace-only name is rejected with a toast. Any other text is sent
                // untrimmed, e.g. " A " goes to the server as " A ".
                if (content_edit.getText().toString() == null || "".equals(content_edit.getText().toString().trim())) {
                    Toast.makeText(getCurrentActivity(), "请输入分组名称", Toast.LENGTH_SHORT).show();
                } else {
                    groupingRename(content_edit.getText().toString());
                }
                // The dialog closes in both branches, so after a rejected name the user must
                // reopen it to try again.
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the EditText in the custom content view take focus and the
        // soft keyboard, and the visible input mode opens the keyboard together with the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 分组重命名
     */
    private void groupingRename(final String group_name) {
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        Gson gson = gb.create();
        // The body carries the new name; group itself takes it only in onEnd after success.
        String old_name = group.getName();
        group.setName(group_name);
        // The whole group object is serialized as the request body, not just the name.
        final String json = gson.toJson(group);
        group.setName(old_name);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A null result, or one without a JSON body, is dropped with no feedback.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
                    // A rename counts as successful only when success is 0 and a data object is
                    // present. Any other reply shows the server's message as a toast.
                    if (success == 0 && data != null) {
                        // Only here do the in-memory group, the title and the local group row take
                        // the new name, and refresh is set so the caller reloads.
                        refresh = true;
                        group.setName(group_name);
                        setTitleText(group.getName());
                        GroupDBHelper.insertOrUpdateGroup(getUser_name(), group, getCurrentActivity());
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 produces a toast; any other error, and a null error, ends
                // silently.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int value, int count) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        // The group id is part of the endpoint path, e.g. id 7 targets groups/7.
        httpSetting.setFunctionId("groups/" + group.getId());
        httpSetting.setUrl("https://work.medapi.example/dapi/v3/");
        httpSetting.setJsonParams(json.toString());
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(3);
        httpTask.executes(httpSetting);

    }

    /**
     * 删除信息对话框
     */
    private void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView tv_title = (TextView) window.findViewById(R.id.title);
        tv_title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前群组?");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteGrouping();
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    /**
     * 删除分组
     */
    private void deleteGrouping() {
        // The delete request takes a list of group ids, though only this group's id is sent.
        List<Integer> group_ids = new ArrayList<Integer>();
        group_ids.add(group.getId());
        IdsListInfo idsListInfo = new IdsListInfo();
        idsListInfo.setGroup_ids(group_ids);
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        Gson gson = gb.create();
        String json = gson.toJson(idsListInfo);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    // Deletion needs only success 0; unlike the rename reply, no data object is
                    // checked.
                    if (success == 0) {
                        // The local row is removed only after the server confirms. RESULT_OK is
                        // then returned whatever the refresh flag holds, so the caller drops the
                        // group.
                        GroupDBHelper.deleteGroup(getUser_name(), group, getCurrentActivity());
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int value, int count) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(json);
        httpSetting.setFunctionId("groups/delete");
        httpSetting.setUrl("https://work.medapi.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request code with RESULT_OK reloads the group and its patients from the database
        // and marks the screen as changed. Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == addPatientRequestCode) {
                refresh = true;
                setGroupPatients();
            } else if (requestCode == deletePatientRequestCode) {
                refresh = true;
                setGroupPatients();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuccess;
        // Back is handled here so the result is set before finish runs. Returning true stops the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (refresh) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
            isSuccess = true;
        } else {
            isSuccess = super.onKeyDown(keyCode, event);
        }
        return isSuccess;
    }


}
