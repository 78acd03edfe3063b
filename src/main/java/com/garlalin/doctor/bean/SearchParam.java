/*
 * Write-only search query with text q, page, limit and type; page and limit stay at 0 if not set.
 */
package com.garlalin.doctor.bean;

public class SearchParam {

	private String q;
	private int page;
	private int limit;
	private String type;

	public void setQ(String q) {
		this.q = q;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setType(String type) {
		this.type = type;
	}
}
