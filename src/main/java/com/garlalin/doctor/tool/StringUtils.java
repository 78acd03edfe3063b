package com.garlalin.doctor.tool;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String ID_CHECK_CODES = "10X98765432";

	/**
	 * True for null or for a value whose text is empty. Nothing is trimmed, so " " is not empty.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	/**
	 * Checks a resident identity card number: 18 characters (17 digits and a check digit or X,
	 * ISO 7064 MOD 11-2) or the older 15 digits, each with a real birth date.
	 */
	public static boolean isIdCard(String id) {
		if (id == null) {
			return false;
		}
		if (id.matches("^\\d{17}[\\dXx]$")) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
			}
			char check = ID_CHECK_CODES.charAt(sum % 11);
			return Character.toUpperCase(id.charAt(17)) == check && isBirthDate(id.substring(6, 14));
		}
		if (id.matches("^\\d{15}$")) {
			return isBirthDate("19" + id.substring(6, 12));
		}
		return false;
	}

	private static boolean isBirthDate(String yyyyMMdd) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		format.setLenient(false);
		try {
			Date date = format.parse(yyyyMMdd);
			return Integer.parseInt(yyyyMMdd.substring(0, 4)) >= 1900
					&& !date.after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Removes every whitespace character; null stays null.
	 */
	public static String removeSpaces(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("\\s", "");
	}

	/**
	 * Groups a card number by four with single spaces: "6222021234567890123" gives
	 * "6222 0212 3456 7890 123". Null gives "".
	 */
	public static String formBankCard(String cardNum) {
		if (cardNum == null) {
			return "";
		}
		String digits = removeSpaces(cardNum);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * How many times c occurs in text.
	 */
	public static int countStr(String text, char c) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes the open and close tags and colours the text between each pair with colorResId.
	 * Text without tags comes back unchanged; null gives "".
	 */
	public static CharSequence setStytle(Context context, String text, int colorResId,
			String openTag, String closeTag) {
		if (text == null) {
			return "";
		}
		int color = context.getResources().getColor(colorResId);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf(openTag, pos);
			if (open < 0) {
				break;
			}
			int close = text.indexOf(closeTag, open + openTag.length());
			if (close < 0) {
				break;
			}
			builder.append(text, pos, open);
			int start = builder.length();
			builder.append(text, open + openTag.length(), close);
			builder.setSpan(new ForegroundColorSpan(color), start, builder.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = close + closeTag.length();
		}
		builder.append(text, pos, text.length());
		return builder;
	}
}
