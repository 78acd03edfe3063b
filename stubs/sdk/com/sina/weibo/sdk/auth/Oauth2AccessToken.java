// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A Weibo access token: the token, its user id, refresh token and expiry (epoch ms).
 */
public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/** Reads access_token, refresh_token, uid and expires_in (seconds from now); null without a token. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null || TextUtils.isEmpty(values.getString("access_token"))) {
			return null;
		}
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.setToken(values.getString("access_token"));
		accessToken.setRefreshToken(values.getString("refresh_token", ""));
		accessToken.setUid(values.getString("uid", ""));
		try {
			long seconds = Long.parseLong(values.getString("expires_in", "0"));
			accessToken.setExpiresTime(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
		} catch (NumberFormatException e) {
			accessToken.setExpiresTime(0);
		}
		return accessToken;
	}

	/** Whether there is a token that has not expired. */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
