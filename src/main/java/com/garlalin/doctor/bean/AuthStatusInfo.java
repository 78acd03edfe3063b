/*
 * Holds a status and a comment, both exposed through getters only.
 */
package com.garlalin.doctor.bean;

public class AuthStatusInfo {

	private String status;
	private String comment;

	public String getStatus() {
		return status;
	}

	public String getComment() {
		return comment;
	}
}
