package com.garlalin.doctor.tool;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Screen density and size. SplashActivity stores the density and the display at start; a process
 * restored without passing there falls back to the system metrics.
 */
public class DPIUtils {
	private static float density = 0;
	private static Display defaultDisplay;

	public static void setDensity(float density) {
		DPIUtils.density = density;
	}

	public static void setDefaultDisplay(Display display) {
		defaultDisplay = display;
	}

	public static int dip2px(float dp) {
		float d = density > 0 ? density : Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * d + 0.5f);
	}

	public static int getWidth() {
		return getMetrics().widthPixels;
	}

	public static int getHeight() {
		return getMetrics().heightPixels;
	}

	private static DisplayMetrics getMetrics() {
		if (defaultDisplay != null) {
			DisplayMetrics dm = new DisplayMetrics();
			defaultDisplay.getMetrics(dm);
			if (dm.widthPixels > 0 && dm.heightPixels > 0) {
				return dm;
			}
		}
		return Resources.getSystem().getDisplayMetrics();
	}
}
