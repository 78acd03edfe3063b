// Stand-in for the WeChat (Tencent mm) share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the WeChat API; requests are taken only after registerApp with the same app id. Every
 * request handed over is recorded in sentRequests; sendReq answers sendResult (true unless a
 * test changes it). WeChat never answers back.
 */
public class WXAPIFactory {

	public static final List<BaseReq> sentRequests = new CopyOnWriteArrayList<BaseReq>();
	public static volatile boolean sendResult = true;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			private String registeredId;

			@Override
			public boolean registerApp(String id) {
				registeredId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req == null || !appId.equals(registeredId) || !sendResult) {
					return false;
				}
				sentRequests.add(req);
				return true;
			}
		};
	}
}
