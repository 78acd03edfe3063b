// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.util.FileUtils;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current user's conversations, kept in memory in the order they were opened.
 */
public class EMChatManager {

	private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
	private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();

	EMChatManager() {
	}

	void clear() {
		synchronized (conversations) {
			conversations.clear();
		}
	}

	/** The conversation with this id, or null when there is none. */
	public EMConversation getConversation(String id) {
		synchronized (conversations) {
			return conversations.get(id);
		}
	}

	/** The conversation with this id; an empty one of the given type is made when asked. */
	public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(id);
			if (conversation == null && createIfNotExists) {
				conversation = new EMConversation(id, type);
				conversations.put(id, conversation);
			}
			return conversation;
		}
	}

	/** A copy of all conversations by id. */
	public Map<String, EMConversation> getAllConversations() {
		synchronized (conversations) {
			return new LinkedHashMap<String, EMConversation>(conversations);
		}
	}

	/** Conversations live in memory only, so there is nothing to load. */
	public void loadAllConversations() {
	}

	public boolean deleteConversation(String id, boolean deleteMessages) {
		synchronized (conversations) {
			return conversations.remove(id) != null;
		}
	}

	/** Stores the message in its conversation without sending it or telling any listener. */
	public void saveMessage(EMMessage message) {
		EMConversation.EMConversationType type = message.getChatType() == EMMessage.ChatType.GroupChat
				? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
		EMConversation conversation = getConversation(message.conversationId(), type, true);
		conversation.setType(type);
		conversation.insertMessage(message);
	}

	/**
	 * Sends at once (there is no server, so nobody else receives it): the message is marked
	 * SUCCESS and stored, except command messages, which are never stored.
	 */
	public void sendMessage(EMMessage message) {
		message.setStatus(EMMessage.Status.SUCCESS);
		if (message.getType() != EMMessage.Type.CMD) {
			saveMessage(message);
		}
	}

	/**
	 * Fetches the file of an image or voice message: copies it from the body's remote URL (a
	 * local path or file: URI) to its local path, and the image thumbnail likewise. The message
	 * ends SUCCESS or FAIL.
	 */
	public void downloadAttachment(EMMessage message) {
		EMMessageBody body = message.getBody();
		if (!(body instanceof EMFileMessageBody)) {
			message.setStatus(EMMessage.Status.FAIL);
			return;
		}
		EMFileMessageBody fileBody = (EMFileMessageBody) body;
		if (isEmpty(fileBody.localUrl)) {
			File dir = body instanceof EMImageMessageBody ? PathUtil.getInstance().getImagePath()
					: PathUtil.getInstance().getFilePath();
			fileBody.localUrl = new File(dir, nameOf(fileBody)).getAbsolutePath();
		}
		boolean ok = FileUtils.copy(fileBody.remoteUrl, fileBody.localUrl) || new File(fileBody.localUrl).isFile();
		if (ok && body instanceof EMImageMessageBody) {
			EMImageMessageBody image = (EMImageMessageBody) body;
			if (!isEmpty(image.thumbnailUrl)) {
				if (isEmpty(image.thumbnailLocalPath)) {
					image.thumbnailLocalPath = new File(PathUtil.getInstance().getImagePath(),
							"th" + new File(image.localUrl).getName()).getAbsolutePath();
				}
				FileUtils.copy(image.thumbnailUrl, image.thumbnailLocalPath);
			}
		}
		message.setStatus(ok ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
	}

	private static String nameOf(EMFileMessageBody body) {
		if (!isEmpty(body.fileName)) {
			return body.fileName;
		}
		String remote = body.remoteUrl == null ? "" : body.remoteUrl;
		String name = remote.substring(remote.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : "file" + System.currentTimeMillis();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Marks the message read in the sender's conversation (the read receipt goes nowhere). */
	public void ackMessageRead(String to, String msgId) {
		EMConversation conversation = getConversation(to);
		if (conversation != null) {
			conversation.markMessageAsRead(msgId);
		}
	}

	public void addMessageListener(EMMessageListener listener) {
		if (listener != null && !messageListeners.contains(listener)) {
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(EMMessageListener listener) {
		messageListeners.remove(listener);
	}

	/**
	 * Stand-in only: messages arrive as from the server. Normal messages are stored (unread)
	 * and passed to onMessageReceived, command messages to onCmdMessageReceived, on this
	 * thread.
	 */
	public void deliverMessages(List<EMMessage> messages) {
		List<EMMessage> normal = new ArrayList<EMMessage>();
		List<EMMessage> commands = new ArrayList<EMMessage>();
		for (EMMessage message : messages) {
			if (message.getType() == EMMessage.Type.CMD) {
				commands.add(message);
			} else {
				saveMessage(message);
				normal.add(message);
			}
		}
		for (EMMessageListener listener : messageListeners) {
			if (!normal.isEmpty()) {
				listener.onMessageReceived(normal);
			}
			if (!commands.isEmpty()) {
				listener.onCmdMessageReceived(commands);
			}
		}
	}
}
