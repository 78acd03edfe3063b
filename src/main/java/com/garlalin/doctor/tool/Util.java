package com.garlalin.doctor.tool;

import android.content.Context;

/**
 * Screen size in pixels; the same values as DPIUtils.getWidth/getHeight.
 */
public class Util {

	public static int getScreenWidth(Context context) {
		return DPIUtils.getWidth();
	}

	public static int getScreenHeight(Context context) {
		return DPIUtils.getHeight();
	}
}
