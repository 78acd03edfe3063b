package com.garlalin.doctor.bean;

/**
 * Pairs a long start_time with a float p_avg value, both read-only.
 */
public class BreathPAvgInfo {

	private long start_time;
	private float p_avg;

	public long getStart_time() {
		return start_time;
	}

	public float getP_avg() {
		return p_avg;
	}
}
