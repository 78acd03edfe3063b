// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api.share;

/**
 * A request to Weibo; the transaction id lets the app match the answer.
 */
public abstract class BaseRequest {

	public String transaction;
}
