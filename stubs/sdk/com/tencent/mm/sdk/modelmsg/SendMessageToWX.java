// Stand-in for the WeChat (Tencent mm) share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	/**
	 * Share a message to a chat (WXSceneSession) or to the timeline (WXSceneTimeline).
	 */
	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene = WXSceneSession;
	}
}
