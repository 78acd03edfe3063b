/*
 * One daily glucose point that pairs a long time with a double value.
 */
package com.garlalin.doctor.bean;

public class GlucoseDailyInfo {

	private long time;
	private double value;

	public long getTime() {
		return time;
	}

	public double getValue() {
		return value;
	}
}
