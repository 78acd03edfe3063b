/*
 * One patient entry holding the entry, patient and order ids, display fields, a description and
 * two state strings. Only name and avatar_url can be changed after creation, so local edits are
 * limited to those two.
 */
package com.garlalin.doctor.bean;

public class PatientListInfo {

	private int id;
	private int patient_id;
	private int order_id;
	private String name;
	private String avatar_url;
	private String description;
	private String order_state;
	private String workflow_state;

	public int getId() {
		return id;
	}

	public int getPatient_id() {
		return patient_id;
	}

	public int getOrder_id() {
		return order_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getDescription() {
		return description;
	}

	public String getOrder_state() {
		return order_state;
	}

	public String getWorkflow_state() {
		return workflow_state;
	}
}
