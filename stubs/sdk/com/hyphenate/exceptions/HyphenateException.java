// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.exceptions;

/**
 * A failed IM call: an unknown attribute, a missing group or user, or a call made while logged
 * out.
 */
public class HyphenateException extends Exception {

	private final int errorCode;

	public HyphenateException(String message) {
		this(-1, message);
	}

	public HyphenateException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
