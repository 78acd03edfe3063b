/*
 * Lets the user choose the sort order of the registration list: 0 for default and 1 for by name.
 * The incoming "sort" extra decides which checkbox starts checked. Tapping either row updates the
 * checkboxes, returns the choice as "sort" with RESULT_OK and finishes at once. The back button
 * finishes without setting a result.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

/**
 * 挂号列表排序
 */
public class SortActivity extends BaseActivity {

	private LinearLayout default_sort_layout;
	private LinearLayout name_sort_layout;
	private CheckBox default_sort_check;
	private CheckBox name_sort_check;
	private int sort;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.sort_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// A missing extra means default order, 0.
		sort = getIntent().getIntExtra("sort", 0);
		setTitle(R.string.sort);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView(){
		default_sort_layout = (LinearLayout)findViewById(R.id.default_sort_layout);
		name_sort_layout = (LinearLayout)findViewById(R.id.name_sort_layout);
		default_sort_check = (CheckBox) findViewById(R.id.default_sort_check);
		name_sort_check = (CheckBox) findViewById(R.id.name_sort_check);
		
		default_sort_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sort = 0;
				setChecked();
				
				Intent i = new Intent();
				i.putExtra("sort", sort);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		name_sort_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sort = 1;
				setChecked();
				
				Intent i = new Intent();
				i.putExtra("sort", sort);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		// Syncs the checkboxes with the value passed in before the user taps anything.
		setChecked();
	}
	
	private void setChecked(){
		
		switch(sort){
		case 0:
			default_sort_check.setChecked(true);
			name_sort_check.setChecked(false);
			break;
		case 1:
			default_sort_check.setChecked(false);
			name_sort_check.setChecked(true);
			break;
		// Any value other than 0 or 1 shows as default order, but sort keeps that value until a
		// row is tapped.
		default:
			default_sort_check.setChecked(true);
			name_sort_check.setChecked(false);
			break;
			
		}
	}
	
}
