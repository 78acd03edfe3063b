/*
 * Serializable record holding an hdlc value, a level, a source, a comment and a raw timestamp,
 * which getTimeStamp formats on demand.
 */
package com.garlalin.doctor.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LipidRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private double hdlc;
	private int level;
	private int source;
	private String comment;
	private long timestamp;

	public int getId() {
		return id;
	}

	public double getHdlc() {
		return hdlc;
	}

	public int getLevel() {
		return level;
	}

	public int getSource() {
		return source;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * The record time (timestamp is in seconds) in the caller's format.
	 */
	public String getTimeStamp(SimpleDateFormat sdf) {
		// Multiplying by 1000 gives the milliseconds Date expects, so a timestamp of 90 becomes
		// 90000 ms. The given SimpleDateFormat sets the pattern and time zone, and it is not
		// thread-safe, so sharing one across threads needs outside locking.
		return sdf.format(new Date(timestamp * 1000L));
	}
}
