/*
 * Wraps a list of GroupEditInfo entries under a single data field.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class GroupEditListInfo {
	private List<GroupEditInfo> data;

	public List<GroupEditInfo> getData() {
		return data;
	}

	public void setData(List<GroupEditInfo> data) {
		this.data = data;
	}

}
