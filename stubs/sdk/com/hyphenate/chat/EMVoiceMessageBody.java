// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {

	int length;

	EMVoiceMessageBody() {
	}

	/**
	 * @param length duration in seconds
	 */
	public EMVoiceMessageBody(File voiceFile, int length) {
		super(voiceFile);
		this.length = length;
	}

	/** Duration in seconds. */
	public int getLength() {
		return length;
	}

	@Override
	void writeTo(Parcel out) {
		out.writeString("V");
		writeFiles(out);
		out.writeInt(length);
	}
}
