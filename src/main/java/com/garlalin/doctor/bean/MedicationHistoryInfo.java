/*
 * Read-only entry with a name, an action, a date kept as an unparsed string, and a list of
 * SolutionDetailItem details.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class MedicationHistoryInfo {

	private String name;
	private String action;
	private String date;
	private List<SolutionDetailItem> details;

	public String getName() {
		return name;
	}

	public String getAction() {
		return action;
	}

	public String getDate() {
		return date;
	}

	public List<SolutionDetailItem> getDetails() {
		return details;
	}
}
