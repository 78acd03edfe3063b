// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;

/**
 * The content of a message. Subclasses write themselves to a Parcel after a one-letter tag so
 * that a message can travel in an Intent.
 */
public abstract class EMMessageBody {

	abstract void writeTo(Parcel out);

	static void write(EMMessageBody body, Parcel out) {
		if (body == null) {
			out.writeString("-");
		} else {
			body.writeTo(out);
		}
	}

	static EMMessageBody read(Parcel in) {
		String tag = in.readString();
		if ("T".equals(tag)) {
			return new EMTextMessageBody(in.readString());
		} else if ("C".equals(tag)) {
			return new EMCmdMessageBody(in.readString());
		} else if ("I".equals(tag)) {
			EMImageMessageBody body = new EMImageMessageBody();
			body.readFiles(in);
			body.thumbnailUrl = in.readString();
			body.thumbnailLocalPath = in.readString();
			return body;
		} else if ("V".equals(tag)) {
			EMVoiceMessageBody body = new EMVoiceMessageBody();
			body.readFiles(in);
			body.length = in.readInt();
			return body;
		}
		return null;
	}
}
