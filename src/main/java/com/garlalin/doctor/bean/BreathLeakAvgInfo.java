package com.garlalin.doctor.bean;

/**
 * Pairs a long start_time with a float leak_avg value, both read-only.
 */
public class BreathLeakAvgInfo {

	private long start_time;
	private float leak_avg;

	public long getStart_time() {
		return start_time;
	}

	public float getLeak_avg() {
		return leak_avg;
	}
}
