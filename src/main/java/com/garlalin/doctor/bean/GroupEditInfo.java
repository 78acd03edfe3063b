/*
 * One group choice in an edit list: its id, name and is_added flag. name has a setter but no
 * getter, so this class only ever writes it.
 */
package com.garlalin.doctor.bean;

public class GroupEditInfo {

	private int id;
	private String name;
	private boolean is_added;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIs_added() {
		return is_added;
	}

	public void setIs_added(boolean is_added) {
		this.is_added = is_added;
	}
}
