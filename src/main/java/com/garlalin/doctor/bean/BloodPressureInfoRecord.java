/*
 * Carries one blood pressure reading along with its level, comment, suggestion, acktype_i18n text,
 * time string and timestamp, and can be passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must stay in step: both handle the eight fields
 * in one fixed order, three ints, four strings, then the long.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BloodPressureInfoRecord implements Parcelable {

	private int sbp;
	private int dbp;
	private int level;
	private String comment;
	private String suggestion;
	private String acktype_i18n;
	private String time;
	private long timestamp;

	/**
	 * Public no-arg constructor; every field starts at 0 or null.
	 */
	public BloodPressureInfoRecord() {
	}

	public int getSbp() {
		return sbp;
	}

	public int getDbp() {
		return dbp;
	}

	public int getLevel() {
		return level;
	}

	public String getComment() {
		return comment;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public String getAcktype_i18n() {
		return acktype_i18n;
	}

	public String getTime() {
		return time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.sbp);
		dest.writeInt(this.dbp);
		dest.writeInt(this.level);
		dest.writeString(this.comment);
		dest.writeString(this.suggestion);
		dest.writeString(this.acktype_i18n);
		dest.writeString(this.time);
		dest.writeLong(this.timestamp);
	}

	/**
	 * Android finds the static field by the exact name CREATOR when it rebuilds instances from a
	 * Parcel; newArray supplies typed arrays for parcelled arrays.
	 */
	public static final Creator<BloodPressureInfoRecord> CREATOR = new Creator<BloodPressureInfoRecord>() {
		@Override
		public BloodPressureInfoRecord createFromParcel(Parcel in) {
			return new BloodPressureInfoRecord(in);
		}

		@Override
		public BloodPressureInfoRecord[] newArray(int size) {
			return new BloodPressureInfoRecord[size];
		}
	};

	/**
	 * Reads fields back in write order. If the order or a type differs from writeToParcel, every
	 * later read returns the wrong value.
	 */
	private BloodPressureInfoRecord(Parcel in) {
		this.sbp = in.readInt();
		this.dbp = in.readInt();
		this.level = in.readInt();
		this.comment = in.readString();
		this.suggestion = in.readString();
		this.acktype_i18n = in.readString();
		this.time = in.readString();
		this.timestamp = in.readLong();
	}
}
