/*
 * One user comment: the user name, the text, comment_rank as an int, comment_images kept as a
 * single string, and add_time as a long.
 */
package com.garlalin.doctor.bean;

public class CommentInfo {

	private String user_name;
	private String content;
	private int comment_rank;
	private String comment_images;
	private long add_time;

	public String getUser_name() {
		return user_name;
	}

	public String getContent() {
		return content;
	}

	public int getComment_rank() {
		return comment_rank;
	}

	public String getComment_images() {
		return comment_images;
	}

	public long getAdd_time() {
		return add_time;
	}
}
