/*
 * Holds a single type string, read through its getter only.
 */
package com.garlalin.doctor.bean;

public class EducationTypeInfo {

	private String type;

	public String getType() {
		return type;
	}
}
