// Stand-in for the Sina Weibo share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

	/** A new unique id (32 hex digits). */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
