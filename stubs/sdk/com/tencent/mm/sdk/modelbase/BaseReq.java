// Stand-in for the WeChat (Tencent mm) share SDK, written for this project from the app's calls: requests are recorded, nothing is sent.
package com.tencent.mm.sdk.modelbase;

/**
 * A request to WeChat; the transaction id lets the app match the answer.
 */
public abstract class BaseReq {

	public String transaction;
}
