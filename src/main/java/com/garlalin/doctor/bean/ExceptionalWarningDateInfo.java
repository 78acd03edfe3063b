/*
 * Holds one date as a plain string; nothing here parses it.
 */
package com.garlalin.doctor.bean;

public class ExceptionalWarningDateInfo {

	private String date;

	public String getDate() {
		return date;
	}
}
