/*
 * Shows the groups a patient belongs to, read from the local group table for the current user. An
 * error layout with an explanatory text replaces the list when there are none. When the "is_edit"
 * extra is true, the default, an edit button opens PatientGroupEditActivity for result. A
 * RESULT_OK from it reloads the groups and marks the page as changed. The title back button then
 * reports RESULT_OK to the caller.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientGroupAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.database.GroupPatientDBHelper;

import java.util.ArrayList;

public class PatientGroupActivity extends BaseActivity {

	private int patient_id;

	private ListView group_list;
	private PatientGroupAdapter adapter;
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;

	/**
	 * Request code used to recognise results coming back from the group editor.
	 */
	private final int editRequestCode = 11;

	/**
	 * Set once the editor returns RESULT_OK. While false, the back button finishes without calling
	 * setResult.
	 */
	private boolean refresh;// 保存状态是否变化
	private boolean is_edit;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_group_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {

		patient_id = getIntent().getIntExtra("patient_id", 0);
		// A missing extra defaults to true, so the edit button shows unless the caller passes
		// false.
		is_edit = getIntent().getBooleanExtra("is_edit", true);
		refresh = false;

		setTitleText(R.string.my_grouping);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (refresh) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});

		if (is_edit) {

			setTitleBtnRight(R.string.edit, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getCurrentActivity(),
							PatientGroupEditActivity.class);
					intent.putExtra("patient_id", patient_id);

					startActivityForResult(intent, editRequestCode);
				}
			});
		}

		initView();

	}

	private void initView() {

		group_list = (ListView) findViewById(R.id.group_list);
		adapter = new PatientGroupAdapter(this);
		group_list.setAdapter(adapter);

		initErrorView();
		// The error views are set up before loading, because an empty result calls setEmptyView,
		// which uses them.
		loadGroup();

	}

	private void initErrorView() {

		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		error_img = (ImageView) findViewById(R.id.error_img);
		error_text = (TextView) findViewById(R.id.error_text);
		retry = (Button) findViewById(R.id.retry);

		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadGroup();

			}
		});

	}

	private void disableErrorView() {

		group_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);

	}

	public void setEmptyView() {

		group_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		// The retry button is hidden for the empty case, since reloading the same local data would
		// give the same result.
		error_text.setText("患者未分组，点击右上角\n编辑按钮，编辑患者群组");
		error_img.setImageResource(R.drawable.no_group);
		retry.setVisibility(View.GONE);

	}

	private void loadGroup() {

		ArrayList<GroupingInfo> groups = GroupPatientDBHelper
				.getPatientGroups(getUser_name(), patient_id,
						getCurrentActivity());

		// A null result and an empty list are handled the same way, by showing the empty message.
		if (groups != null && groups.size() > 0) {
			adapter.setData(groups);
			disableErrorView();
		} else {
			setEmptyView();
		}

	}

	public int getPatient_id() {
		return patient_id;
	}

	public void setPatient_id(int patient_id) {
		this.patient_id = patient_id;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled edits are ignored, so nothing is reloaded and refresh
		// keeps its value.
		if (resultCode == RESULT_OK && requestCode == editRequestCode) {
			refresh = true;
			loadGroup();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
