// Stand-in for the Tencent QQ share SDK (tauth/connect), written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.connect.common;

public class Constants {

	/** Request code of the QQ share screen's result. */
	public static final int REQUEST_API = 10100;
}
