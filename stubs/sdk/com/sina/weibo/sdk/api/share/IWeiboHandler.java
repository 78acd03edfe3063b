// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	/** Told of Weibo's answer to a share request. */
	interface Response {

		void onResponse(BaseResponse response);
	}
}
