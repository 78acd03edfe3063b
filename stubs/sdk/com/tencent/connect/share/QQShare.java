// Stand-in for the Tencent QQ share SDK (tauth/connect), written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.connect.share;

/**
 * Keys and values of the Bundle handed to Tencent.shareToQQ.
 */
public class QQShare {

	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";

	/** A link with title, summary and picture. */
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
	/** A local image only. */
	public static final int SHARE_TO_QQ_TYPE_IMAGE = 5;
}
