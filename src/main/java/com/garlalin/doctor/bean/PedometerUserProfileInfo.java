/*
 * Read-only step record: a step count, distance and calories as doubles, and a raw long timestamp.
 */
package com.garlalin.doctor.bean;

public class PedometerUserProfileInfo {

	private int steps;
	private double distance;
	private double calories;
	private long timestamp;

	public int getSteps() {
		return steps;
	}

	public double getDistance() {
		return distance;
	}

	public double getCalories() {
		return calories;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
