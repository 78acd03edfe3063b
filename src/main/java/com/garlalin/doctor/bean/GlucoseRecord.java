/*
 * Holds one glucose reading with its value, level, type, source, comment, suggestion and a
 * timestamp in seconds, and is Serializable for use with Intents or Bundles.
 */
package com.garlalin.doctor.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GlucoseRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private double value;
	private int level;
	private int type;
	private int source;
	private String comment;
	private String suggestion;
	private long timestamp;

	public double getValue() {
		return value;
	}

	public int getLevel() {
		return level;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSource() {
		return source;
	}

	public String getComment() {
		return comment;
	}

	public String getSuggestion() {
		return suggestion;
	}

	/**
	 * The record time (timestamp is in seconds) in the caller's format.
	 */
	public String getTimeStamp(SimpleDateFormat sdf) {
		// Multiplying by 1000L turns seconds into the milliseconds Date expects, using long
		// arithmetic: 1000 seconds becomes 1000000 ms.
		return sdf.format(new Date(timestamp * 1000L));
	}
}
