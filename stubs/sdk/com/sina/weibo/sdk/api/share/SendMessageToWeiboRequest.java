// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}
