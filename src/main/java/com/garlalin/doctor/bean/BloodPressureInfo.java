/*
 * Holds one blood pressure pair, sbp and dbp, with getters only.
 */
package com.garlalin.doctor.bean;

public class BloodPressureInfo {

	private int sbp;
	private int dbp;

	public int getSbp() {
		return sbp;
	}

	public int getDbp() {
		return dbp;
	}
}
