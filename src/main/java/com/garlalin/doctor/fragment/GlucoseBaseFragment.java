package com.garlalin.doctor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.activity.GlucoseRecordActivity;

/**
 * Base of the pages hosted by GlucoseRecordActivity: a page inflates its own layout and hands over the
 * hosting activity, then init runs on the inflated view.
 */
public abstract class GlucoseBaseFragment extends Fragment {

	private GlucoseRecordActivity currentActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = setCurrentContentView(inflater, container);
		init(view, savedInstanceState);
		return view;
	}

	protected abstract View setCurrentContentView(LayoutInflater inflater, ViewGroup container);

	protected abstract void init(View view, Bundle savedInstanceState);

	public void setCurrentActivity(GlucoseRecordActivity activity) {
		this.currentActivity = activity;
	}

	public GlucoseRecordActivity getCurrentActivity() {
		return currentActivity;
	}
}
