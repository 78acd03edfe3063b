/*
 * Holds one group message: ids, a type string, the text, extra data, a local file path, width and
 * height, length and file_length, a send time and a list of recipient ids. Every field except to
 * has a getter and a setter; to can only be set, so this class writes the recipient list and never
 * reads it back.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;

public class GroupMessageInfo {

	private int msgId;
	private int groupId;
	private String type;
	private String message;
	private String extra;
	private String filePath;
	private int width;
	private int height;
	private int length;
	private int file_length;
	private long msgTime;
	/**
	 * The recipient list is held by reference, so changes the caller makes to it after setTo are
	 * visible here.
	 */
	private ArrayList<Integer> to;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getFile_length() {
		return file_length;
	}

	public void setFile_length(int file_length) {
		this.file_length = file_length;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public void setTo(ArrayList<Integer> to) {
		this.to = to;
	}
}
