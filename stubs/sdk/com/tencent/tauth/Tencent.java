// Stand-in for the Tencent QQ share SDK (tauth/connect), written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The QQ API. shareToQQ records the share Bundle in sharedBundles and answers at
 * once: onComplete with {"ret":0} when the Bundle names a type and a title or a local image,
 * else onError.
 */
public class Tencent {

	public static final List<Bundle> sharedBundles = new CopyOnWriteArrayList<Bundle>();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		final boolean valid = params.containsKey(QQShare.SHARE_TO_QQ_KEY_TYPE)
				&& (params.getString(QQShare.SHARE_TO_QQ_TITLE) != null
						|| params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL) != null);
		if (valid) {
			sharedBundles.add(params);
		}
		if (listener == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					listener.onComplete(okResponse());
				} else {
					listener.onError(new UiError(-6, "invalid share parameters", null));
				}
			}
		});
	}

	private static JSONObject okResponse() {
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException ignored) {
		}
		return response;
	}

	/**
	 * Passes a result of the QQ share screen to the listener: RESULT_OK completes, anything
	 * else cancels. False when the request code is not the share's.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != Constants.REQUEST_API || listener == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(okResponse());
		} else {
			listener.onCancel();
		}
		return true;
	}
}
