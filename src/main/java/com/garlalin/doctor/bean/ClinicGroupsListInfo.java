/*
 * A named section that holds a list of ClinicGroupsInfo elements, read-only.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class ClinicGroupsListInfo {

	private String name;
	private List<ClinicGroupsInfo> elements;

	public String getName() {
		return name;
	}

	public List<ClinicGroupsInfo> getElements() {
		return elements;
	}
}
