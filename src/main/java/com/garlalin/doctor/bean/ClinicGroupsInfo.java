/*
 * Read-only description of one clinic group: id, type, name, logo and avatar urls, hospital, level
 * as text, doctors_count and patient_count. There are no setters, so an instance made with the
 * default constructor keeps null and 0 values.
 */
package com.garlalin.doctor.bean;

public class ClinicGroupsInfo {

	private int id;
	private String type;
	private String name;
	private String logo_url;
	private String avatar_url;
	private String hospital;
	private String level;
	private int doctors_count;
	private int patient_count;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getHospital() {
		return hospital;
	}

	public String getLevel() {
		return level;
	}

	public int getDoctors_count() {
		return doctors_count;
	}

	public int getPatient_count() {
		return patient_count;
	}
}
