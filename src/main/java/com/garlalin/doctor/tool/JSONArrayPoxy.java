package com.garlalin.doctor.tool;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSONArray whose objects come back as JSONObjectProxy.
 */
public class JSONArrayPoxy {

	private JSONArray array;

	public JSONArrayPoxy(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public Object get(int index) throws JSONException {
		return array.get(index);
	}

	public JSONObjectProxy getJSONObject(int index) throws JSONException {
		return new JSONObjectProxy(array.getJSONObject(index));
	}

	/**
	 * Null when the index is out of range or the element is not an object.
	 */
	public JSONObjectProxy getJSONObjectOrNull(int index) {
		try {
			return getJSONObject(index);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
