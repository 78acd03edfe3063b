/*
 * Wraps a list of per-day glucose entries under a single daily field.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class GlucoseDayRecord {
	private List<GlucoseDailyInfo> daily;

	public List<GlucoseDailyInfo> getDaily() {
		return daily;
	}

	public void setDaily(List<GlucoseDailyInfo> daily) {
		this.daily = daily;
	}

}
