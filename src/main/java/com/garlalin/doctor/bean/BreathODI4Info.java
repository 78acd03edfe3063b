package com.garlalin.doctor.bean;

/**
 * Pairs a long start_time with a float odi4 value, both read-only.
 */
public class BreathODI4Info {

	private long start_time;
	private float odi4;

	public long getStart_time() {
		return start_time;
	}

	public float getOdi4() {
		return odi4;
	}
}
