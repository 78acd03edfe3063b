/*
 * Write-only query filter of five integers (start, end, status, source and value), each left at 0
 * when not set.
 */
package com.garlalin.doctor.bean;

public class QueryListInfo {

	private int start;
	private int end;
	private int status;
	private int source;
	private int value;

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
