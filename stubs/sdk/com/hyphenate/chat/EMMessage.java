// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One IM message: sender, receiver, direction, state, one body and a map of attributes
 * (boolean, int, String or JSONObject values). Parcelable so that it can travel in an Intent.
 */
public class EMMessage implements Parcelable {

	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
	}

	public enum ChatType {
		/**
		 * This stub's chat types are only one-to-one and group chat, unlike the Hyphenate SDK,
		 * whose EMMessage.ChatType also has ChatRoom, so chat-room messages cannot be made here.
		 */
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		CREATE, INPROGRESS, SUCCESS, FAIL
	}

	private final Type type;
	private volatile Direct direct;
	private volatile ChatType chatType = ChatType.Chat;
	private volatile Status status = Status.CREATE;
	private volatile String from;
	private volatile String to;
	private volatile String msgId;
	private volatile long msgTime;
	private volatile boolean unread;
	private volatile boolean acked;
	private volatile EMMessageBody body;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
		this.msgId = UUID.randomUUID().toString();
		this.msgTime = System.currentTimeMillis();
	}

	/** An outgoing message from the current user. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.SEND);
		message.from = EMClient.getInstance().getCurrentUser();
		return message;
	}

	/** An incoming message, unread until marked read; its receiver is the current user. */
	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.RECEIVE);
		message.to = EMClient.getInstance().getCurrentUser();
		message.unread = true;
		return message;
	}

	public static EMMessage createTxtSendMessage(String content, String toUsername) {
		EMMessage message = createSendMessage(Type.TXT);
		message.addBody(new EMTextMessageBody(content));
		message.to = toUsername;
		return message;
	}

	public Type getType() {
		return type;
	}

	public Direct direct() {
		return direct;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public Status status() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * This stub's unread check is package-private, so only code in com.hyphenate.chat can call it,
	 * unlike the Hyphenate SDK, where isUnread() is public.
	 */
	boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	/** Whether the receiver has been told this message was read. */
	public boolean isAcked() {
		return acked;
	}

	public void setAcked(boolean acked) {
		this.acked = acked;
	}

	/** Sets the body; a message has one body, so a second call replaces the first. */
	public void addBody(EMMessageBody body) {
		this.body = body;
	}

	public EMMessageBody getBody() {
		return body;
	}

	/**
	 * The conversation the message belongs to: the group for a group message, else the other
	 * party.
	 */
	String conversationId() {
		if (chatType == ChatType.GroupChat || direct == Direct.SEND) {
			return to;
		}
		return from;
	}

	public void setAttribute(String key, boolean value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, int value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, String value) {
		putOrRemove(key, value);
	}

	public void setAttribute(String key, JSONObject value) {
		putOrRemove(key, value);
	}

	private void putOrRemove(String key, Object value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public String getStringAttribute(String key) throws HyphenateException {
		Object value = attributes.get(key);
		if (!(value instanceof String)) {
			throw new HyphenateException("attribute " + key + (value == null ? " not found" : " is not a string"));
		}
		return (String) value;
	}

	public String getStringAttribute(String key, String defaultValue) {
		Object value = attributes.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	public int getIntAttribute(String key) throws HyphenateException {
		Object value = attributes.get(key);
		if (!(value instanceof Integer)) {
			throw new HyphenateException("attribute " + key + (value == null ? " not found" : " is not an int"));
		}
		return (Integer) value;
	}

	public int getIntAttribute(String key, int defaultValue) {
		Object value = attributes.get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(direct.name());
		out.writeString(chatType.name());
		out.writeString(status.name());
		out.writeString(from);
		out.writeString(to);
		out.writeString(msgId);
		out.writeLong(msgTime);
		out.writeInt(unread ? 1 : 0);
		out.writeInt(acked ? 1 : 0);
		EMMessageBody.write(body, out);
		out.writeInt(attributes.size());
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			Object value = entry.getValue();
			out.writeString(entry.getKey());
			if (value instanceof Boolean) {
				out.writeString("B");
				out.writeInt((Boolean) value ? 1 : 0);
			} else if (value instanceof Integer) {
				out.writeString("I");
				out.writeInt((Integer) value);
			} else if (value instanceof JSONObject) {
				out.writeString("J");
				out.writeString(value.toString());
			} else {
				out.writeString("S");
				out.writeString(String.valueOf(value));
			}
		}
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {

		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage message = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
			message.chatType = ChatType.valueOf(in.readString());
			message.status = Status.valueOf(in.readString());
			message.from = in.readString();
			message.to = in.readString();
			message.msgId = in.readString();
			message.msgTime = in.readLong();
			message.unread = in.readInt() != 0;
			message.acked = in.readInt() != 0;
			message.body = EMMessageBody.read(in);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String key = in.readString();
				String kind = in.readString();
				if ("B".equals(kind)) {
					message.attributes.put(key, in.readInt() != 0);
				} else if ("I".equals(kind)) {
					message.attributes.put(key, in.readInt());
				} else if ("J".equals(kind)) {
					String json = in.readString();
					try {
						message.attributes.put(key, new JSONObject(json));
					} catch (JSONException e) {
						message.attributes.put(key, json);
					}
				} else {
					message.attributes.put(key, in.readString());
				}
			}
			return message;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
