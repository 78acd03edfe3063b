package com.garlalin.doctor.http;

/**
 * A failed request: 101 no connection or no JSON in the body, 102 JSON without "success".
 */
public class HttpError {

	private int errorCode;
	private String message = "";

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message == null ? "" : message;
	}
}
