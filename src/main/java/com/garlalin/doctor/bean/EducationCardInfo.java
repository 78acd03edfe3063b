/*
 * Describes one education card: title and imgId ints, a background_color int, and cls, which holds
 * a Class<?>. All four are set through setters; unset ints stay 0 and cls stays null.
 */
package com.garlalin.doctor.bean;

public class EducationCardInfo {

	private int title;
	private int imgId;
	private int background_color;
	private Class<?> cls;

	public void setTitle(int title) {
		this.title = title;
	}

	public int getTitle() {
		return title;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public int getImgId() {
		return imgId;
	}

	public void setBackground_color(int background_color) {
		this.background_color = background_color;
	}

	public int getBackground_color() {
		return background_color;
	}

	public Class<?> getCls() {
		return cls;
	}

	public void setCls(Class<?> cls) {
		this.cls = cls;
	}
}
