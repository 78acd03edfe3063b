package com.garlalin.doctor.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Absolute dates in the local time zone. The names say the unit: the getXxx(long) methods take
 * milliseconds, stamp2Xxx take Unix seconds, and secToTime/seconds2EveryMinute take a duration in
 * seconds.
 */
public class DateUtil {

	private static String format(String pattern, long ms) {
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	/** "yyyy年MM月dd日 HH:mm:ss", from milliseconds. */
	public static String getCNYearMonthDayHMS(long ms) {
		return format("yyyy年MM月dd日 HH:mm:ss", ms);
	}

	/** "yyyy-MM-dd", from milliseconds. */
	public static String getYearMonthDay(long ms) {
		return format("yyyy-MM-dd", ms);
	}

	/** "dd/MM/yyyy", from milliseconds; the day comes first. */
	public static String getDayMonthYear(long ms) {
		return format("dd/MM/yyyy", ms);
	}

	/**
	 * True iff the "yyyy-MM-dd" date is the day before today.
	 */
	public static boolean isYesterday(String ymd) throws ParseException {
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse(ymd);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		return day.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
	}

	/** "yyyy年MM月dd日", from Unix seconds. */
	public static String stamp2CnYMD(long seconds) {
		return format("yyyy年MM月dd日", seconds * 1000L);
	}

	/**
	 * "yyyy-MM-dd HH:mm" (one space between date and time), from Unix seconds given as text; ""
	 * when the text is not a number.
	 */
	public static String stamp2Time(String seconds) {
		if (seconds == null) {
			return "";
		}
		try {
			return format("yyyy-MM-dd HH:mm", Long.parseLong(seconds.trim()) * 1000L);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * A duration in seconds as "mm:ss", or "HH:mm:ss" from one hour on.
	 */
	public static String secToTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}

	/**
	 * A call duration in seconds as whole minutes, any started minute counted: 61 gives "2分钟".
	 */
	public static String seconds2EveryMinute(long seconds) {
		long minutes = seconds <= 0 ? 0 : (seconds + 59) / 60;
		return minutes + "分钟";
	}
}
