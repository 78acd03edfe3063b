/*
 * Write-only holder for one query string in q.
 */
package com.garlalin.doctor.bean;

public class Questbean {

	private String q;

	public void setQ(String q) {
		this.q = q;
	}
}
