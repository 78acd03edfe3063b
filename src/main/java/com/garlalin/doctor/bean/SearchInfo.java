/*
 * Read-only search hit with an id, name, avatar, comment and highlight string, all left null or 0
 * unless filled from outside.
 */
package com.garlalin.doctor.bean;

public class SearchInfo {

	private int id;
	private String name;
	private String avatar;
	private String comment;
	private String highlight;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getComment() {
		return comment;
	}

	public String getHighlight() {
		return highlight;
	}
}
