// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Incoming messages. Normal messages are stored in their conversations before
 * onMessageReceived; command (CMD) messages are never stored.
 */
public interface EMMessageListener {

	void onMessageReceived(List<EMMessage> messages);

	void onCmdMessageReceived(List<EMMessage> messages);
}
