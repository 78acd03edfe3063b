// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.cloud;

import android.content.Context;

import com.hyphenate.util.FileUtils;

import java.util.Map;

/**
 * File transfer without a server: a "remote" URL is a local path or file: URI, and a download
 * is a copy.
 */
public class HttpFileManager {

	public HttpFileManager(Context context, String serverUrl) {
	}

	/**
	 * Copies remoteUrl to localFilePath, then calls onProgress(100) and onSuccess(localFilePath),
	 * or onError when the source is not a readable local file. Never throws.
	 */
	public void downloadFile(String remoteUrl, String localFilePath, Map<String, String> headers,
			CloudOperationCallback callback) {
		if (FileUtils.copy(remoteUrl, localFilePath)) {
			callback.onProgress(100);
			callback.onSuccess(localFilePath);
		} else {
			callback.onError("cannot fetch " + remoteUrl);
		}
	}
}
