package com.garlalin.doctor.tool;

/**
 * Guards against opening a screen twice from two quick taps.
 */
public class DoubleClickUtil {
	private static final long INTERVAL = 800;
	private static long lastClickTime = 0;

	/**
	 * True if the previous call was less than 800 ms ago. Every call records its time.
	 */
	public static synchronized boolean isDoubleClick() {
		long now = System.currentTimeMillis();
		long diff = now - lastClickTime;
		lastClickTime = now;
		return diff >= 0 && diff < INTERVAL;
	}
}
