// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.cloud;

public interface CloudOperationCallback {

	void onSuccess(String result);

	void onError(String error);

	void onProgress(int progress);
}
