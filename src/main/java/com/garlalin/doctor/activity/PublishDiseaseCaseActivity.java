/*
 * Menu screen for publishing a case: tapping the share-URL text opens ShareCaseUrlActivity,
 * tapping the original-case row opens OriginalCaseActivity, and the back button finishes this
 * screen.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class PublishDiseaseCaseActivity extends BaseActivity {

	private LinearLayout original_case;
	private TextView case_share_url;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_publish_disease_case);
	}

	@Override
	protected void init(Bundle savedInstanceState) {

		setTitleText(R.string.publish_disease_case);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	/**
	 * Each view gets one click handler, and the handler starts its screen without extras and
	 * without waiting for a result.
	 */
	private void initView() {
		case_share_url = (TextView) findViewById(R.id.case_share_url);
		case_share_url.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent urlIntent = new Intent(PublishDiseaseCaseActivity.this, ShareCaseUrlActivity.class);
				startActivity(urlIntent);

			}
		});
		original_case = (LinearLayout) findViewById(R.id.original_case);
		
		original_case.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent originalIntent = new Intent(PublishDiseaseCaseActivity.this, OriginalCaseActivity.class);
				startActivity(originalIntent);
			}
		});

	}

}
