/*
 * Holds one entry tied to a patient, with a name, thumbnail, total fee, content text and creation
 * time. Its string getters never return null.
 */
package com.garlalin.doctor.bean;

public class HeartInfo {
	private long created_at;
	private String patient_name;
	private String patient_thumburl;
	private String total_fee;

	private String content;

	/**
	 * Returns an empty string in place of null; the thumbnail, fee and content getters follow the
	 * same rule.
	 */
	public String getPatient_name() {
		return null != patient_name ? patient_name : "";
	}

	public void setPatient_name(String patient_name) {
		this.patient_name = patient_name;
	}

	public String getPatient_thumburl() {
		return null != patient_thumburl ? patient_thumburl : "";
	}

	public void setPatient_thumburl(String patient_thumburl) {
		this.patient_thumburl = patient_thumburl;
	}

	public String getTotal_fee() {
		return null != total_fee ? total_fee : "";
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}

	public String getContent() {
		return null != content ? content : "";
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Unlike its setter, which takes a long, this returns the value as decimal text, so an unset
	 * time reads as "0".
	 */
	public String getCreated_at() {
		return String.valueOf(created_at);
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

}
