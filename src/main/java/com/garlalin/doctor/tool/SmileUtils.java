package com.garlalin.doctor.tool;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * Message text for display. The app ships no emoticon pictures, so emoticon codes stay as
 * written and the text comes back as a Spannable unchanged.
 */
public class SmileUtils {

	/**
	 * Null gives an empty Spannable.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		return new SpannableString(text == null ? "" : text);
	}
}
