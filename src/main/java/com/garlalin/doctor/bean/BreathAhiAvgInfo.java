package com.garlalin.doctor.bean;

/**
 * Pairs a long start_time with a float ahi_avg value, both read-only.
 */
public class BreathAhiAvgInfo {

	private long start_time;
	private float ahi_avg;

	public long getStart_time() {
		return start_time;
	}

	public float getAhi_avg() {
		return ahi_avg;
	}
}
