/*
 * Lists the patients of the group passed in as the "group" extra, all preselected, so the user can
 * pick recipients for a bulk message. The group and its patients are read from the local database
 * rather than taken from the intent. Pressing Next turns the selection into a new mass-group row
 * in the local database and opens MassChatActivity with it for a result. A RESULT_OK from there
 * closes this screen as well.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientSelectAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.MassGroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建群发前选择患者
 */
public class GroupingPatientSelectActivity extends BaseActivity implements XListView.IXListViewListener {

    private Button next;
    private XListView patient_list;
    private GroupingInfo group;
    private PatientSelectAdapter adapter;

    /**
     * Request code for MassChatActivity. onActivityResult does not check it, so any RESULT_OK
     * finishes this screen.
     */
    private final int massChatRequestCode = 111;

    /**
     * Starts as an empty list so the adapter has data before setGroupPatients replaces it with the
     * database rows.
     */
    private List<PatientInfo> patient_infos = new ArrayList<PatientInfo>();

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.patient_select_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        group = getIntent().getParcelableExtra("group");
        setTitleText("选择患者");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMassChatActivity();
            }
        });
        patient_list = (XListView) findViewById(R.id.patient_list);
        adapter = new PatientSelectAdapter(getCurrentActivity());
        adapter.setData(patient_infos);
        patient_list.setPullRefreshEnable(false);
        patient_list.setPullLoadEnable(false);
        patient_list.setXListViewListener(this);
        patient_list.setAdapter(adapter);
        setGroupPatients();
    }

    /**
     * 设置已选患者数量
     */
    public void setSelectPatientCount(int selectNum) {
        // Zero or a negative count shows the bare label; a count of 3 shows 下一步(3).
        if (selectNum > 0) {
            next.setText("下一步(" + selectNum + ")");
        } else {
            next.setText("下一步");
        }
    }

    /**
     * 进入群发详情
     */
    private void startMassChatActivity() {
        // The cast requires getSelectedData to return an ArrayList or null. A null or empty
        // selection ends in a toast.
        ArrayList<PatientInfo> data = (ArrayList<PatientInfo>) adapter.getSelectedData();
        if (data != null && data.size() > 0) {
            MassGroupInfo massGroupInfo = new MassGroupInfo();
            // The mass group is named after the first selected patient. With more than one patient
            // the count is appended, e.g. first patient A with 3 selected gives A...等3位患者.
            if (data.size() > 1) {
                massGroupInfo.setName(data.get(0).getName() + "..." + "等" + data.size() + "位" + "患者");
            } else {
                massGroupInfo.setName(data.get(0).getName());
            }
            ArrayList<Integer> patient_ids = new ArrayList<Integer>();
            for (int i = 0; i < data.size(); i++) {
                patient_ids.add(data.get(i).getUid());
            }
            massGroupInfo.setPatient_ids(patient_ids);
            // The update time is set to the current epoch milliseconds.
            massGroupInfo.setUpdated_at(System.currentTimeMillis());
            int mass_group_id = MassGroupDBHelper.insertMassGroup(getUser_name(), massGroupInfo, getCurrentActivity());
            // Only a positive id from the insert counts as success. The id is copied into the
            // object before the object is handed to MassChatActivity.
            if (mass_group_id > 0) {
                massGroupInfo.setId(mass_group_id);
                Intent intent = new Intent(getCurrentActivity(), MassChatActivity.class);
                intent.putExtra("mass_group_info", massGroupInfo);
                startActivityForResult(intent, massChatRequestCode);
            } else {
                Toast.makeText(getCurrentActivity(), "出错！", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getCurrentActivity(), "请选择群发成员", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 设置分组中的患者
     */
    private void setGroupPatients() {
        if (group != null && group.getId() > 0) {
            group = GroupDBHelper.getGroup(getUser_name(), group.getId(), group.getType(), getCurrentActivity());
        }
        // A group with no patient ids leaves the list empty and the Next label unchanged.
        if (group != null && group.getPatient_ids() != null && group.getPatient_ids().size() > 0) {
            ArrayList<Integer> patient_ids = group.getPatient_ids();
            // patient_infos is replaced here, so the adapter has to be given the new list again
            // below.
            patient_infos = PatientDBHelper.getPatients(getUser_name(), patient_ids, getCurrentActivity());
            int size = patient_infos.size();
            // Every loaded patient starts checked, so the count on Next first equals the number of
            // patients found.
            for (int i = 0; i < size; i++) {
                PatientInfo patientInfo = patient_infos.get(i);
                patientInfo.setChecked(true);
                patient_infos.set(i, patientInfo);
            }
            adapter.setData(patient_infos);
            // A null selection counts as 0.
            setSelectPatientCount(adapter.getSelectedData() == null ? 0 : adapter.getSelectedData().size());
        }
    }

}
