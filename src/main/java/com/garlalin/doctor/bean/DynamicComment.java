/*
 * One comment on a post: its id, the author's doctor_id, name and thumburl, the comment text, the
 * id and name of the comment it replies to, and a timestamp. Unless they are set, reply_to_id
 * stays 0 and reply_to_name stays null.
 */
package com.garlalin.doctor.bean;

public class DynamicComment {

	private int id;
	private int doctor_id;
	private String name;
	private String thumburl;
	private String comment;
	private int reply_to_id;
	private String reply_to_name;
	private long timestamp;

	public int getId() {
		return id;
	}

	public int getDoctor_id() {
		return doctor_id;
	}

	public String getName() {
		return name;
	}

	public String getThumburl() {
		return thumburl;
	}

	public String getComment() {
		return comment;
	}

	public int getReply_to_id() {
		return reply_to_id;
	}

	public String getReply_to_name() {
		return reply_to_name;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
