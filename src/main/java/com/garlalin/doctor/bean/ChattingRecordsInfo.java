/*
 * One chat record entry: the sender name, an avatar url, a url and the created time as a long.
 */
package com.garlalin.doctor.bean;

public class ChattingRecordsInfo {

	private String name;
	private String avatar_url;
	private String url;
	private long created;

	public String getName() {
		return name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getUrl() {
		return url;
	}

	public long getCreated() {
		return created;
	}
}
