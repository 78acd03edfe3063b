package com.garlalin.doctor.http;

import android.content.Context;

import com.garlalin.doctor.tool.JSONObjectProxy;

/**
 * The answer of one request: its JSON (null when the body held none) and the request's type.
 */
public class HttpResult {

	private Context context;
	private JSONObjectProxy jsonObject;
	private int type;

	public HttpResult(Context context) {
		this.context = context;
	}

	public JSONObjectProxy getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObjectProxy jsonObject) {
		this.jsonObject = jsonObject;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The JSON text, or "" without JSON.
	 */
	@Override
	public String toString() {
		return jsonObject == null ? "" : jsonObject.toString();
	}
}
