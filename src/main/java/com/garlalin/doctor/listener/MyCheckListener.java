package com.garlalin.doctor.listener;

import android.view.View;
import android.view.ViewGroup;

/**
 * Told after a contact row's checkbox changed; isDefault is true for rows that cannot be
 * unchecked.
 */
public interface MyCheckListener {

	void onMyCheckedfinal(int position, View convertView, ViewGroup parent, boolean isDefault);
}
