package com.garlalin.doctor.tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens above the main tabs. BaseActivity adds every screen except the tab host on
 * create and removes it on destroy, so finishAll returns to the tabs.
 */
public class ActivityCollector {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every tracked screen that is not already finishing, then forgets them all.
	 */
	public static synchronized void finishAll() {
		List<Activity> copy = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity activity : copy) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
