// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}
