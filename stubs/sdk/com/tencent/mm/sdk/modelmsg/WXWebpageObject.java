// Stand-in for the WeChat (Tencent mm) share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
