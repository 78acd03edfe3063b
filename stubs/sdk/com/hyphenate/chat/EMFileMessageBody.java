// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

/**
 * A body that carries a file: its path on this device (local URL) and where a copy can be
 * fetched from (remote URL; here a local path or file: URI, as there is no server).
 */
public abstract class EMFileMessageBody extends EMMessageBody {

	String localUrl = "";
	String remoteUrl = "";
	String secret;
	String fileName = "";

	EMFileMessageBody() {
	}

	EMFileMessageBody(File file) {
		if (file != null) {
			localUrl = file.getAbsolutePath();
			fileName = file.getName();
		}
	}

	/** Path of the file on this device, "" when it has none yet. */
	public String getLocalUrl() {
		return localUrl;
	}

	/** Where the file can be copied from, "" when unknown. */
	public String getRemoteUrl() {
		return remoteUrl;
	}

	/** Access key for the remote copy; null when none is needed. */
	public String getSecret() {
		return secret;
	}

	public String getFileName() {
		return fileName;
	}

	void writeFiles(Parcel out) {
		out.writeString(localUrl);
		out.writeString(remoteUrl);
		out.writeString(secret);
		out.writeString(fileName);
	}

	void readFiles(Parcel in) {
		localUrl = in.readString();
		remoteUrl = in.readString();
		secret = in.readString();
		fileName = in.readString();
	}
}
