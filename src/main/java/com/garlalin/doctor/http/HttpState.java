package com.garlalin.doctor.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress indicator that all running requests of a screen share. show() counts a
 * request in, remove() counts it out; the indicator goes away with the last one.
 */
public class HttpState {

	private Context context;
	private ProgressDialog dialog;
	private int count;

	public HttpState(Context context) {
		this.context = context;
	}

	public synchronized void show() {
		count++;
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Returns true when no request is left, i.e. the indicator was dismissed.
	 */
	public synchronized boolean remove() {
		if (count > 0) {
			count--;
		}
		if (count > 0) {
			return false;
		}
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// The window is already gone with its activity.
			}
		}
		return true;
	}
}
