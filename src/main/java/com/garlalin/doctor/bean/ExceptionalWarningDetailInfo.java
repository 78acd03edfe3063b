/*
 * Groups a patient's abnormal records under that patient's id, name and thumburl. Each nested
 * Record keeps its numbers, value, sbp and dbp, as strings, along with time, unit and an int
 * level, so callers must parse them before doing any arithmetic.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class ExceptionalWarningDetailInfo {

	/**
	 * One abnormal measurement of the patient.
	 */
	public static class Record {
		private String time;
		private String unit;
		private int level;
		private String value;
		private String sbp;
		private String dbp;

		public String getTime() {
			return time;
		}

		public String getUnit() {
			return unit;
		}

		public int getLevel() {
			return level;
		}

		public String getValue() {
			return value;
		}

		public String getSbp() {
			return sbp;
		}

		public String getDbp() {
			return dbp;
		}
	}

	private int id;
	private String name;
	private String thumburl;
	private List<Record> records;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumburl() {
		return thumburl;
	}

	public List<Record> getRecords() {
		return records;
	}
}
