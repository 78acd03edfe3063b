package com.garlalin.doctor.http;

import android.content.Context;
import android.text.TextUtils;

import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.config.ConstSysConfig;

/**
 * One request: url + functionId is the address, http_type the method (1 GET, 2 POST, 3 PUT,
 * 4 DELETE) and jsonParams the body of a POST or PUT. Without setUrl, url is the backend's
 * clinic_url.
 */
public class HttpSetting {

	private String url = ConstHttpProp.clinic_url;
	private String functionId;
	private int type;
	private int http_type = 1;
	private String jsonParams;
	private int cacheMode = ConstHttpProp.CACHE_MODE_NO;
	private long localFileCacheTime;

	/**
	 * Sends url to the backend named by the "server_url" preference: its scheme and host replace
	 * the written ones, and the path and query stay. Without that preference url goes as written.
	 */
	public static String toServerUrl(String url) {
		Context context = GarlalinDoctorApplication.getInstance();
		if (url == null || context == null) {
			return url;
		}
		String server = context.getSharedPreferences(ConstSysConfig.SYS_CUST_CLIENT, Context.MODE_PRIVATE)
				.getString("server_url", "");
		int hostStart = url.indexOf("://");
		if (TextUtils.isEmpty(server) || hostStart < 0) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int pathStart = url.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = url.indexOf(c, hostStart + 3);
			if (i >= 0 && i < pathStart) {
				pathStart = i;
			}
		}
		return server + url.substring(pathStart);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHttp_type() {
		return http_type;
	}

	public void setHttp_type(int http_type) {
		this.http_type = http_type;
	}

	public String getJsonParams() {
		return jsonParams;
	}

	public void setJsonParams(String jsonParams) {
		this.jsonParams = jsonParams;
	}

	public int getCacheMode() {
		return cacheMode;
	}

	public void setCacheMode(int cacheMode) {
		this.cacheMode = cacheMode;
	}

	public long getLocalFileCacheTime() {
		return localFileCacheTime;
	}

	public void setLocalFileCacheTime(long localFileCacheTime) {
		this.localFileCacheTime = localFileCacheTime;
	}
}
