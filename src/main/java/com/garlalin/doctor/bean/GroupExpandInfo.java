/*
 * Pairs one GroupingInfo with the list of PatientInfo in it; both can be replaced through setters.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class GroupExpandInfo {

	private GroupingInfo group;
	private List<PatientInfo> patients;

	public GroupingInfo getGroup() {
		return group;
	}

	public void setGroup(GroupingInfo group) {
		this.group = group;
	}

	public List<PatientInfo> getPatients() {
		return patients;
	}

	public void setPatients(List<PatientInfo> patients) {
		this.patients = patients;
	}
}
