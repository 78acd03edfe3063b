/*
 * Holds one article permission option: an id, a name, a value and an enabled flag.
 */
package com.garlalin.doctor.bean;

public class ArticleAuthorityInfo {

	private int authorityId;
	private String name;
	private String val;
	private boolean enabled;

	public int getAuthorityId() {
		return authorityId;
	}

	public void setAuthorityId(int authorityId) {
		this.authorityId = authorityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	/**
	 * enabled can be set but has no getter here.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
