/*
 * One glucose chart point: a long timestamp, a double value and an int level.
 */
package com.garlalin.doctor.bean;

public class GlucoseChartItem {

	private long timestamp;
	private double value;
	private int level;

	public long getTimestamp() {
		return timestamp;
	}

	public double getValue() {
		return value;
	}

	public int getLevel() {
		return level;
	}
}
