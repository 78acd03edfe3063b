/*
 * Write-only tag search request holding a list of TagsInfo in q, with page and limit.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class TagSearchInfo {

	private List<TagsInfo> q;
	private int page;
	private int limit;

	public void setQ(List<TagsInfo> q) {
		this.q = q;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
