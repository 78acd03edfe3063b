/*
 * Builds the HttpURLConnection for each backend call and stamps it with device, app and login
 * headers. A caller gets a connection from createHttpUrlRequest, which resolves the address and
 * sets the method and timeouts, then passes it to setClientHttpHead before connecting. Request
 * properties can only be set before the connection opens.
 */
package com.garlalin.doctor.https;

import android.os.Build;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.SystemUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HttpURLConnection requests to the backend: opening one and giving it the app's headers.
 */
public class HttpsUtils {

	/**
	 * Sixty seconds in milliseconds, used as both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 60 * 1000;

	/**
	 * Opens url (sent to the configured server, see HttpSetting.toServerUrl) with the given
	 * method; an https address gets its own TLS context.
	 */
	public static HttpURLConnection createHttpUrlRequest(String url, String method)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpSetting.toServerUrl(url)).openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		// An unknown method name throws ProtocolException, which is an IOException, so it leaves
		// through the declared throws.
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * The same headers as HttpBigDataTask.setClientHttpHead.
	 */
	public static void setClientHttpHead(HttpURLConnection conn, ActivityHandlerInterface ahi) {
		// Height comes first, so a 1080 by 1920 portrait screen is sent as "1920x1080".
		conn.setRequestProperty("screenSize", DPIUtils.getHeight() + "x" + DPIUtils.getWidth());
		conn.setRequestProperty("platform", "android");
		conn.setRequestProperty("clientVer", SystemUtil.getSoftwareVersionName(ahi.getCurrentActivity()));
		conn.setRequestProperty("protocolVer", "" + SystemUtil.getSoftwareVersionCode(ahi.getCurrentActivity()));
		conn.setRequestProperty("osversion", Build.VERSION.RELEASE);
		conn.setRequestProperty("manufacturer", Build.MANUFACTURER);
		conn.setRequestProperty("model", Build.MODEL);
		conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		conn.setRequestProperty("Accept", "application/json;charset=utf-8");
		// Both identity headers carry whatever the handler holds at the moment of this call.
		conn.setRequestProperty("X-Doctor-Mobilenum", ahi.getUser_name());
		conn.setRequestProperty("X-Doctor-Token", ahi.getUser_token());
	}
}
