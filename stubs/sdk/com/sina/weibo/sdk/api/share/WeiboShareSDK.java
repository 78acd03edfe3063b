// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.utils.Utility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the Weibo share API. Requests are taken only after registerApp; each one is recorded
 * in sentRequests and answered at once as the Weibo app would: the activity, if it is an
 * IWeiboHandler.Response, gets ERR_OK with the request's transaction. appSupportsApi says
 * whether a Weibo app is "installed" (else the web authorization path is taken, whose
 * listener gets a fresh token, or the one given). Answers arriving in an Intent carry the
 * extras EXTRA_ERR_CODE, EXTRA_ERR_MSG and EXTRA_TRANSACTION.
 */
public class WeiboShareSDK {

	public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERR_MSG = "_weibo_resp_errstr";
	public static final String EXTRA_TRANSACTION = "_weibo_transaction";

	public static final List<BaseRequest> sentRequests = new CopyOnWriteArrayList<BaseRequest>();
	public static volatile boolean appSupportsApi = true;

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {

			private boolean registered;

			@Override
			public boolean registerApp() {
				registered = true;
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
				response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
				response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(response);
				return true;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return appSupportsApi;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				if (!registered || request == null) {
					return false;
				}
				sentRequests.add(request);
				answer(activity, request);
				return true;
			}

			@Override
			public boolean sendRequest(final Activity activity, final BaseRequest request, AuthInfo authInfo,
					String token, final WeiboAuthListener listener) {
				if (!registered || request == null) {
					return false;
				}
				final Bundle values = new Bundle();
				values.putString("access_token", token != null && token.length() > 0 ? token : Utility.generateGUID());
				values.putString("expires_in", String.valueOf(30L * 24 * 3600));
				values.putString("uid", "");
				sentRequests.add(request);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onComplete(values);
						}
					}
				});
				answer(activity, request);
				return true;
			}
		};
	}

	private static void answer(Activity activity, final BaseRequest request) {
		if (!(activity instanceof IWeiboHandler.Response)) {
			return;
		}
		final IWeiboHandler.Response handler = (IWeiboHandler.Response) activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BaseResponse response = new BaseResponse();
				response.errCode = WBConstants.ErrorCode.ERR_OK;
				response.transaction = request.transaction;
				handler.onResponse(response);
			}
		});
	}
}
