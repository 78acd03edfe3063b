/*
 * Read-only reply under a message, holding its id, the replying doctor's id and name, the comment
 * text and a raw long timestamp.
 */
package com.garlalin.doctor.bean;

public class MessageReply {

	private int id;
	private int doctor_id;
	private String name;
	private String comment;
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

	public String getComment() {
		return comment;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
