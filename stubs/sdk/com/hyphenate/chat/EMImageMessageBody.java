// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {

	String thumbnailUrl;
	String thumbnailLocalPath = "";

	EMImageMessageBody() {
	}

	public EMImageMessageBody(File imageFile) {
		super(imageFile);
	}

	/** Where the thumbnail can be copied from; null when there is none. */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/** Path of the thumbnail on this device, "" when it has none yet. */
	public String thumbnailLocalPath() {
		return thumbnailLocalPath;
	}

	@Override
	void writeTo(Parcel out) {
		out.writeString("I");
		writeFiles(out);
		out.writeString(thumbnailUrl);
		out.writeString(thumbnailLocalPath);
	}
}
