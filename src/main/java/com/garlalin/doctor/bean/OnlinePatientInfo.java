/*
 * Combines a patient's base information with the list of attribute entries under sources, both
 * plain fields.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class OnlinePatientInfo {
	private PatientInfo base_info;
	private List<OnlinePatientAttributeInfo> sources;

	public PatientInfo getBase_info() {
		return base_info;
	}

	public void setBase_info(PatientInfo base_info) {
		this.base_info = base_info;
	}

	public List<OnlinePatientAttributeInfo> getSources() {
		return sources;
	}

	public void setSources(List<OnlinePatientAttributeInfo> sources) {
		this.sources = sources;
	}
	
	
}
