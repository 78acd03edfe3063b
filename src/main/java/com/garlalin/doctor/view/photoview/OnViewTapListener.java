package com.garlalin.doctor.view.photoview;

import android.view.View;

/**
 * Called when a PhotoView gets a single tap; x and y are the tap position in the view.
 */
public interface OnViewTapListener {
	void onViewTap(View view, float x, float y);
}
