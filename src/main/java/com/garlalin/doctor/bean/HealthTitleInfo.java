/*
 * Pairs a name string with a target string, both read-only.
 */
package com.garlalin.doctor.bean;

public class HealthTitleInfo {

	private String name;
	private String target;

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}
}
