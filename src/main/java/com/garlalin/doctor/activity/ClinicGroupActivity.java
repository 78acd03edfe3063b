/*
 * Shows a doctor group's clinics and their doctors in an ExpandableListView that is kept fully
 * expanded. The group id comes from the "id" extra. When the extra is absent (-1), loadData uses
 * the clinic_id of the logged-in user stored in UserDBHelper. A single unpaged request to
 * corporation/clinics/{id} returns a list of ClinicGroupsListInfo, which replaces the adapter
 * data, and then every group is expanded. Group clicks are consumed, so the user cannot collapse a
 * group.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ClinicGroupListAdapter;
import com.garlalin.doctor.bean.ClinicGroupsListInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

/**
 * 医生集团主页
 */
public class ClinicGroupActivity extends BaseActivity {
    /**
     * 医生集团的id
     */
    private int id = -1;
    private ExpandableListView clinic_doctor_list;
    private ClinicGroupListAdapter adapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.clinic_group_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.group_clinic);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initExtraData();
        initView();

    }

    private void initExtraData() {
        // -1 is the default and means no id was passed.
        id = getIntent().getIntExtra("id", -1);
    }

    private void initView() {
        clinic_doctor_list = (ExpandableListView) findViewById(R.id.clinic_doctor_list);
        // With FOCUS_AFTER_DESCENDANTS, focusable child views inside the rows get focus first, and
        // the list takes focus only when none of them does.
        clinic_doctor_list
                .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        adapter = new ClinicGroupListAdapter(this);
        clinic_doctor_list.setAdapter(adapter);
        // Passing null removes the default expand/collapse arrow, since the groups are never
        // collapsed.
        clinic_doctor_list.setGroupIndicator(null);
        // groups stay expanded: consume group clicks
        clinic_doctor_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true marks the click as handled, so ExpandableListView does not toggle
                // the group.
                return true;
            }
        });
        loadData(true);

    }

    private void loadData(final boolean isShow) {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int count) {

            }

            @Override
            public void onError(HttpError error) {
                if (error != null) {
                    // 101: network error
                    if (error.getErrorCode() == 101 && adapter.getGroupCount() > 0) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy object = result.getJsonObject();
                    int success = object.getIntOrNull("success");
                    String message = object.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy jarray = object
                                .getJSONArrayOrNull("data");
                        if (null != jarray) {
                            Gson gson = new Gson();
                            TypeToken<List<ClinicGroupsListInfo>> typeToken = new TypeToken<List<ClinicGroupsListInfo>>() {
                            };
                            List<ClinicGroupsListInfo> list = gson.fromJson(jarray.toString(), typeToken.getType());
                            if (null != list) {
                                // The data is set before expanding so the group indices exist; 3
                                // groups lead to expandGroup(0), (1) and (2).
                                adapter.setData(list);
                                int groupCount = list.size();
                                for (int i = 0; i < groupCount; i++) {
                                    clinic_doctor_list.expandGroup(i);
                                }
                            }
                        }
                    }else {
                        // A non-zero success value shows the server message and leaves any current
                        // data in place.
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        task.setShow_progressbar(isShow);
        HttpSetting setting = new HttpSetting();
        int clinic_id;
        // An id passed in the intent takes priority over the logged-in user's clinic.
        if (id != -1) {
            clinic_id = id;
        }else {
            UserProfileInfo loginedUser = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
            clinic_id = loginedUser.getClinic_id();
        }
        // The request carries no paging parameters; the whole group arrives in one response.
        setting.setFunctionId("corporation/clinics/" + clinic_id);
        setting.setUrl("https://work.clinic-api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }
}
