package com.garlalin.doctor.bean;

public class ToggleInfo {

	private int id;
	private String thumburl;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}

	public String getThumburl() {
		return thumburl;
	}

	/**
	 * Two ToggleInfo are equal when their id is; lists find and remove entries by it.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id == ((ToggleInfo) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
