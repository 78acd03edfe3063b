/*
 * Read-only page of search results: a type, a total and the SearchInfo items returned.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class PatientSearchInfo {

	private String type;
	private int total;
	private List<SearchInfo> items;

	public String getType() {
		return type;
	}

	public int getTotal() {
		return total;
	}

	public List<SearchInfo> getItems() {
		return items;
	}
}
