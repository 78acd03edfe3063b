/*
 * Wraps the items list of DrugInfo entries, which is exposed through a getter only.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class CatelogInfo {

	private List<DrugInfo> items;

	public List<DrugInfo> getItems() {
		return items;
	}
}
