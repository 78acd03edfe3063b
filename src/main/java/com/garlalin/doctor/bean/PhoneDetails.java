/*
 * Read-only call details: an integer called_time and a workflow_state string.
 */
package com.garlalin.doctor.bean;

public class PhoneDetails {

	private int called_time;
	private String workflow_state;

	public int getCalled_time() {
		return called_time;
	}

	public String getWorkflow_state() {
		return workflow_state;
	}
}
