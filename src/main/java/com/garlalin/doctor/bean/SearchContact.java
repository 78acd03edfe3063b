/*
 * Read-only page of search results: a type, a total and the DoctorDetail items found.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class SearchContact {

	private String type;
	private int total;
	private List<DoctorDetail> items;

	public String getType() {
		return type;
	}

	public int getTotal() {
		return total;
	}

	public List<DoctorDetail> getItems() {
		return items;
	}
}
