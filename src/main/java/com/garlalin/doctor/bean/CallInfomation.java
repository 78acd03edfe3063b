/*
 * Holds a call arrangement's ci_type, weekday, duration, location and price, all editable through
 * setters, and can move between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor handle the five fields in one fixed order, four strings and then a double, so
 * the two must be changed together.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CallInfomation implements Parcelable {

	private String ci_type;
	private String weekday;
	private String duration;
	private String location;
	private double price;

	/**
	 * Needed by callers that build an instance and fill it through setters; the strings start as
	 * null and price starts at 0.0.
	 */
	public CallInfomation() {
	}

	public String getCi_type() {
		return ci_type;
	}

	public void setCi_type(String ci_type) {
		this.ci_type = ci_type;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.ci_type);
		dest.writeString(this.weekday);
		dest.writeString(this.duration);
		dest.writeString(this.location);
		dest.writeDouble(this.price);
	}

	public static final Creator<CallInfomation> CREATOR = new Creator<CallInfomation>() {
		@Override
		public CallInfomation createFromParcel(Parcel in) {
			return new CallInfomation(in);
		}

		@Override
		public CallInfomation[] newArray(int size) {
			return new CallInfomation[size];
		}
	};

	/**
	 * Reads the four strings and then the double in write order. A new field has to be added at
	 * the same position in writeToParcel.
	 */
	private CallInfomation(Parcel in) {
		this.ci_type = in.readString();
		this.weekday = in.readString();
		this.duration = in.readString();
		this.location = in.readString();
		this.price = in.readDouble();
	}
}
