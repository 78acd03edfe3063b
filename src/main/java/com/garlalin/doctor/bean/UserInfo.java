package com.garlalin.doctor.bean;

/**
 * Base of UserProfileInfo: the part of the logged-in user that screens read through a plain
 * UserInfo reference.
 */
public class UserInfo {

	private String role;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
