// Stand-in for the WeChat (Tencent mm) share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Hands the request to WeChat; false when it could not be handed over. */
	boolean sendReq(BaseReq req);
}
