// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** Authorized: the Bundle holds access_token, expires_in (seconds) and uid. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
