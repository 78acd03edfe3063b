// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Message times for chat lists. getTimestampString gives "HH:mm" for today, "昨天 HH:mm" for
 * yesterday, "M月d日 HH:mm" earlier this year and "yyyy年M月d日 HH:mm" before that.
 */
public class DateUtils {

	/** Two messages this close (in ms) share one time header. */
	private static final long CLOSE_ENOUGH = 30 * 1000;

	public static String getTimestampString(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String pattern;
		if (sameDay(now, then)) {
			pattern = "HH:mm";
		} else {
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			if (sameDay(yesterday, then)) {
				pattern = "昨天 HH:mm";
			} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
				pattern = "M月d日 HH:mm";
			} else {
				pattern = "yyyy年M月d日 HH:mm";
			}
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Whether two epoch-ms times are within 30 seconds of each other. */
	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < CLOSE_ENOUGH;
	}
}
