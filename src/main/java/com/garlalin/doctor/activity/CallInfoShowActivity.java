/*
 * Shows call information for a visit from data passed in the launching intent: a memo with its
 * change log, and a list of CallInfoBean entries shown through a VisitAdapter. init reads all
 * extras first, then initView binds the views and decides whether the memo area is shown, and only
 * then is the adapter attached, since listview is assigned in initView.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.VisitAdapter;
import com.garlalin.doctor.bean.CallInfoBean;

import java.util.ArrayList;

public class CallInfoShowActivity extends BaseActivity {
	private LinearLayout call_hint_layout;
	private VisitAdapter adapter;
	private ArrayList<CallInfoBean> call_informations;
	private ListView listview;
	private TextView no_content;
	private TextView text_visit_tips;
	private String call_info;
	private TextView ci_memo_log;
	private String ci_memo_change_log;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.call_info_show_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent intent = getIntent();
		call_info = intent.getStringExtra("ci_memo");
		ci_memo_change_log = intent.getStringExtra("ci_memo_change_log");
		call_informations = intent
				.getParcelableArrayListExtra("call_informations");

		setTitleText(R.string.call_information);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
		adapter = new VisitAdapter(getCurrentActivity());
		listview.setAdapter(adapter);
		adapter.setData(call_informations);
		// An empty list shows the no-content text in place of a blank list; the list extra is
		// expected to be present in the intent.
		if (call_informations.size() == 0) {
			no_content.setVisibility(View.VISIBLE);
		} else {
			no_content.setVisibility(View.GONE);
		}
	}

	private void initView() {
		text_visit_tips = (TextView) findViewById(R.id.visit_tips);
		listview = (ListView) findViewById(R.id.call_information_list);
		ci_memo_log = (TextView) findViewById(R.id.ci_memo_log);
		no_content = (TextView) findViewById(R.id.text_no_content);
		call_hint_layout = (LinearLayout) findViewById(R.id.call_hint_layout);
		// An empty memo hides the whole hint area, change log included; otherwise the memo and its
		// change log are both filled in.
		if (call_info.equals("")) {
			call_hint_layout.setVisibility(View.GONE);
		} else {
			call_hint_layout.setVisibility(View.VISIBLE);
			text_visit_tips.setText(call_info);
			ci_memo_log.setText(ci_memo_change_log);
		}
	}
}
