/*
 * Describes one file to send: its type, width, height, length and local filePath. Type, width and
 * height can only be set, while length and filePath also have getters.
 */
package com.garlalin.doctor.bean;

public class MultiMessageInfo {

	private String type;
	private int width;
	private int height;
	private int length;
	private String filePath;

	public void setType(String type) {
		this.type = type;
	}

	public void setWidth(int width) {
		this.width = width;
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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
