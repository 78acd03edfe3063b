/*
 * Holds a title and a value, readable through getters only.
 */
package com.garlalin.doctor.bean;

public class AnswerInfo {

	private String title;
	private String value;

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
