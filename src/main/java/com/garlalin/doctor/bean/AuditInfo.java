/*
 * Holds two image strings, image3 and image4, each with a getter and setter.
 */
package com.garlalin.doctor.bean;

public class AuditInfo {

	private String image3;
	private String image4;

	public String getImage3() {
		return image3;
	}

	public void setImage3(String image3) {
		this.image3 = image3;
	}

	public String getImage4() {
		return image4;
	}

	public void setImage4(String image4) {
		this.image4 = image4;
	}
}
