/*
 * Shows the MultiChoiceInfo items passed in the "choices" extra as a checkable list and, when save
 * is tapped, returns the adapter's current list under "choices" along with the same "title" as the
 * activity result. A select-all checkbox flips a local flag and asks the adapter to check or
 * uncheck every row. setAllCheckedStatus is public so the checkbox and that flag can be set from
 * outside this class, keeping the two in step.
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MultiChoiceAdapter;
import com.garlalin.doctor.bean.MultiChoiceInfo;

import java.util.ArrayList;

public class MultiChoiceActivity extends BaseActivity {

	public static final int MultiChoiceRequestCode = 0x7d;

	private String title;
	private CheckBox all_check;
	private ListView choice_list;
	private MultiChoiceAdapter adapter;
	/**
	 * Mirrors the select-all checkbox; the click listener flips this flag rather than reading the
	 * CheckBox, so both must be changed together or the next tap applies the opposite state.
	 */
	private boolean all_checked;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.multi_choice_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		title = getIntent().getStringExtra("title");
		setTitleText(title);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Whatever list the adapter holds at save time is what the caller receives, so row
				// changes made in the adapter are carried back.
				intent.putExtra("choices", adapter.getData());
				intent.putExtra("title", title);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		initView();
	}

	private void initView() {

		all_check = (CheckBox) findViewById(R.id.all_check);

		ArrayList<MultiChoiceInfo> data = getIntent().getParcelableArrayListExtra("choices");
		choice_list = (ListView) findViewById(R.id.choice_list);
		adapter = new MultiChoiceAdapter(this);
		choice_list.setAdapter(adapter);
		// A missing or empty extra leaves the adapter empty, and the list shows no rows.
		if (data != null && data.size() > 0) {
			adapter.addData(data);
		}
		all_check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				all_checked = !all_checked;
				adapter.setAllChecked(all_checked);
			}
		});
	}

	public void setAllCheckedStatus(boolean checked) {
		all_check.setChecked(checked);
		all_checked = checked;
	}
}
