package com.garlalin.doctor.log;

/**
 * The app's log switch: each level is written through android.util.Log only while its flag is on
 * (verbose follows D).
 */
public class Log {

	public static boolean D = true;
	public static boolean E = true;

	public static void d(String tag, String msg) {
		if (D) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (E) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (D) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}
}
