/*
 * Declares an activity whose content-view and init hooks both do nothing.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;

import com.garlalin.doctor.BaseActivity;

public class ProjectStructure extends BaseActivity {

	@Override
	protected void setCurrentContentView() {
	}

	@Override
	protected void init(Bundle savedInstanceState) {
	}
}
