// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages exchanged with one user or in one group, in the order they were stored.
 */
public class EMConversation {

	public enum EMConversationType {
		Chat, GroupChat
	}

	private final String id;
	private volatile EMConversationType type;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String id, EMConversationType type) {
		this.id = id;
		this.type = type;
	}

	public String conversationId() {
		return id;
	}

	public EMConversationType getType() {
		return type;
	}

	void setType(EMConversationType type) {
		this.type = type;
	}

	public boolean isGroup() {
		return type == EMConversationType.GroupChat;
	}

	/** A copy of the messages, oldest first. */
	public List<EMMessage> getAllMessages() {
		synchronized (messages) {
			return new ArrayList<EMMessage>(messages);
		}
	}

	public int getAllMsgCount() {
		synchronized (messages) {
			return messages.size();
		}
	}

	/** The last stored message, or null when there is none. */
	public EMMessage getLastMessage() {
		synchronized (messages) {
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}
	}

	/** Received messages not yet read. */
	public int getUnreadMsgCount() {
		int count = 0;
		synchronized (messages) {
			for (EMMessage message : messages) {
				if (message.direct() == EMMessage.Direct.RECEIVE && message.isUnread()) {
					count++;
				}
			}
		}
		return count;
	}

	public void markAllMessagesAsRead() {
		synchronized (messages) {
			for (EMMessage message : messages) {
				message.setUnread(false);
			}
		}
	}

	/** Adds the message, or replaces the stored one with the same id. */
	void insertMessage(EMMessage message) {
		synchronized (messages) {
			for (int i = 0; i < messages.size(); i++) {
				String id = messages.get(i).getMsgId();
				if (id != null && id.equals(message.getMsgId())) {
					messages.set(i, message);
					return;
				}
			}
			messages.add(message);
		}
	}

	/** Marks the stored message with this id as read; false when there is none. */
	boolean markMessageAsRead(String msgId) {
		synchronized (messages) {
			for (EMMessage message : messages) {
				if (msgId != null && msgId.equals(message.getMsgId())) {
					message.setUnread(false);
					return true;
				}
			}
		}
		return false;
	}
}
