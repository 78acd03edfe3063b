// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api.share;

/**
 * Weibo's answer to a request: an error code of WBConstants.ErrorCode and a message.
 */
public class BaseResponse {

	public int errCode;
	public String errMsg;
	public String transaction;
}
