package com.garlalin.doctor.adapter;

import android.content.Context;

/**
 * The groups one patient belongs to: name and patient count per row, as in GroupListAdapter.
 */
public class PatientGroupAdapter extends GroupListAdapter {

	public PatientGroupAdapter(Context context) {
		super(context);
	}
}
