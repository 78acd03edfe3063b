package com.garlalin.doctor.tool;

/**
 * Standard Base64 decoding of text (line breaks are tolerated), handed on to android.util.Base64.
 */
public class Base64 {

	/**
	 * Returns null for null or malformed input.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
