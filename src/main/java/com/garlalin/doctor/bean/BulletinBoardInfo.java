/*
 * Holds one bulletin entry: its id, the owning doctor_id and its text content, all read-only.
 */
package com.garlalin.doctor.bean;

public class BulletinBoardInfo {

	private int id;
	private int doctor_id;
	private String content;

	public int getId() {
		return id;
	}

	public int getDoctor_id() {
		return doctor_id;
	}

	public String getContent() {
		return content;
	}
}
