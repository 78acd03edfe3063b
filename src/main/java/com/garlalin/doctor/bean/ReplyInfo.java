/*
 * Mutable reply with an id, text content, a user_id and an update_at time; every field has both a
 * getter and a setter.
 */
package com.garlalin.doctor.bean;

public class ReplyInfo {

	private int id;
	private String content;
	private int user_id;
	private long update_at;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUpdate_at(long update_at) {
		this.update_at = update_at;
	}

	public long getUpdate_at() {
		return update_at;
	}
}
