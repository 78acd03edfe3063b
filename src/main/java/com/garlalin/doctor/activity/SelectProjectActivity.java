/*
 * Lets the user pick one of the projects stored locally for the current user and hands it back to
 * the calling screen as the activity result. init sets up the title bar, then runs initView before
 * initData, because initData fills the adapter and toggles the empty-state text that initView
 * creates.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.SelectProjectAdapter;
import com.garlalin.doctor.bean.InvitationInfo;
import com.garlalin.doctor.database.ProjectDBHelper;

import java.util.List;

public class SelectProjectActivity extends BaseActivity {
    private SelectProjectAdapter adapter;
    private ListView listview;
    private TextView error_text;
    private List<InvitationInfo> projects;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.select_project_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.select_project);

        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
        initData();
    }

    private void initData() {
        // Reads this user's projects from the local database. A null or empty result leaves the
        // adapter untouched and shows the empty-state text instead.
        projects = ProjectDBHelper.getKindProjects(getUser_id(), getCurrentActivity());
        if (projects != null && projects.size() > 0) {
            adapter.setData(projects);
            error_text.setVisibility(View.GONE);
        } else {
            error_text.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        error_text = (TextView) findViewById(R.id.error_text);
        error_text.setText("还没有加入项目");
        listview = (ListView) findViewById(R.id.project_list);
        adapter = new SelectProjectAdapter(getCurrentActivity());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row returns the tapped InvitationInfo under the extra key "project"
                // with RESULT_OK, then closes. The back button finishes without setting any
                // result.
                InvitationInfo item = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("project", item);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
