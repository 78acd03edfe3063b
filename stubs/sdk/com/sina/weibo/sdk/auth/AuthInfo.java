// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Who asks for authorization: app key, redirect URL and scope.
 */
public class AuthInfo {

	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
