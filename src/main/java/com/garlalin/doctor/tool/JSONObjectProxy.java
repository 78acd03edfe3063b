package com.garlalin.doctor.tool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSONObject whose OrNull getters give null, instead of throwing, for a key that is absent or
 * whose value does not convert.
 */
public class JSONObjectProxy extends JSONObject {

	public JSONObjectProxy() {
		super();
	}

	/**
	 * Holds the same name/value pairs as json.
	 */
	public JSONObjectProxy(JSONObject json) throws JSONException {
		super();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, json.opt(key));
		}
	}

	public Integer getIntOrNull(String key) {
		try {
			return getInt(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public String getStringOrNull(String key) {
		try {
			return getString(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public Boolean getBooleanOrNull(String key) {
		try {
			return getBoolean(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public Double getDoubleOrNull(String key) {
		try {
			return getDouble(key);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONObjectProxy getJSONObjectOrNull(String key) {
		try {
			return new JSONObjectProxy(getJSONObject(key));
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArrayPoxy getJSONArrayOrNull(String key) {
		try {
			return new JSONArrayPoxy(getJSONArray(key));
		} catch (JSONException e) {
			return null;
		}
	}
}
