/*
 * Represents a chat contact keyed by username, with display fields such as nick, avatar, hospital,
 * department, level, description, speciality and project url, plus a friend flag and a cached
 * initial letter. Identity rests only on username: equals and hashCode ignore every other field,
 * so two objects with the same username and different nicks count as one entry in lists, sets and
 * map keys.
 */
package com.garlalin.doctor.bean;

import com.garlalin.doctor.easeui.EaseCommonUtils;

public class EaseUser {

	private String username;
	private String nick;
	private String avatar;
	private String hospital;
	private String department;
	private String level;
	private String description;
	private String speciality;
	private String project_url;
	private boolean friend;
	private String initialLetter;

	/**
	 * username is fixed at construction and has no setter, which keeps equals and hashCode stable
	 * while an object sits in a hash-based collection.
	 */
	public EaseUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public String getProject_url() {
		return project_url;
	}

	public void setProject_url(String project_url) {
		this.project_url = project_url;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	/** Worked out from the nick on first use when no loader has set it. */
	public String getInitialLetter() {
		if (initialLetter == null) {
			// EaseCommonUtils.setUserInitialLetter receives this object, and the getter then
			// returns whatever initialLetter holds after that call. If it is still null, the next
			// call runs the computation again.
			EaseCommonUtils.setUserInitialLetter(this);
		}
		return initialLetter;
	}

	public void setInitialLetter(String initialLetter) {
		this.initialLetter = initialLetter;
	}

	/**
	 * Two EaseUser are equal when their username is; lists find and remove entries by it.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		String other = ((EaseUser) o).username;
		return username == null ? other == null : username.equals(other);
	}

	@Override
	public int hashCode() {
		return username == null ? 0 : username.hashCode();
	}
}
