/*
 * Write-only holder for a list of group ids set by the caller.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class IdsListInfo {

	private List<Integer> group_ids;

	public void setGroup_ids(List<Integer> group_ids) {
		this.group_ids = group_ids;
	}
}
