// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;

/**
 * A command message: an action name; the data travels in the message attributes.
 */
public class EMCmdMessageBody extends EMMessageBody {

	private final String action;

	public EMCmdMessageBody(String action) {
		this.action = action;
	}

	public String action() {
		return action;
	}

	@Override
	void writeTo(Parcel out) {
		out.writeString("C");
		out.writeString(action);
	}
}
