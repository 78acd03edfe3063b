package com.garlalin.doctor.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Relative age of a post (not the Hyphenate DateUtils).
 */
public class DateUtils {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * From milliseconds: "刚刚" under a minute (and for future times), "N分钟前", "N小时前", "N天前"
	 * under 30 days, else "yyyy-MM-dd".
	 */
	public static String getDateDiff(long ms) {
		long diff = System.currentTimeMillis() - ms;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 30 * DAY) {
			return diff / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}
}
