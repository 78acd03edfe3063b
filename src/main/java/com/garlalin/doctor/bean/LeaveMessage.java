/*
 * Mutable record of one left message between a patient and a doctor. It holds the message text and
 * status, the author's nickname and thumbnail address, creation and deletion times, and its
 * MessageReply entries. Most fields have both a getter and a setter, but doctor_id can only be
 * written and replies can only be read.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class LeaveMessage {

	private int id;
	private int patient_id;
	private int doctor_id;
	private String status;
	private String comment;
	private String nickname;
	private String thumburl;
	private long created_at;
	private long deleted_at;
	/**
	 * No setter fills this list, so it stays null unless filled from outside; code that iterates
	 * it must allow for null.
	 */
	private List<MessageReply> replies;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPatient_id() {
		return patient_id;
	}

	public void setPatient_id(int patient_id) {
		this.patient_id = patient_id;
	}

	public void setDoctor_id(int doctor_id) {
		this.doctor_id = doctor_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getThumburl() {
		return thumburl;
	}

	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}

	public long getCreated_at() {
		return created_at;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	public long getDeleted_at() {
		return deleted_at;
	}

	public void setDeleted_at(long deleted_at) {
		this.deleted_at = deleted_at;
	}

	public List<MessageReply> getReplies() {
		return replies;
	}
}
