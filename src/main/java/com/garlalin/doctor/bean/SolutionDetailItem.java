/*
 * Parcelable detail row with a title, a value of any type and a surfix string; all three are
 * read-only apart from parcelling.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SolutionDetailItem implements Parcelable {

	private String title;
	private Object value;
	private String surfix;

	public SolutionDetailItem() {
	}

	public String getTitle() {
		return title;
	}

	public Object getValue() {
		return value;
	}

	public String getSurfix() {
		return surfix;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.title);
		// writeValue tags the value's runtime type, so a String, a boxed number or null all
		// round-trip. A value of a type Parcel cannot write throws here.
		dest.writeValue(this.value);
		dest.writeString(this.surfix);
	}

	public static final Creator<SolutionDetailItem> CREATOR = new Creator<SolutionDetailItem>() {
		@Override
		public SolutionDetailItem createFromParcel(Parcel in) {
			return new SolutionDetailItem(in);
		}

		@Override
		public SolutionDetailItem[] newArray(int size) {
			return new SolutionDetailItem[size];
		}
	};

	private SolutionDetailItem(Parcel in) {
		this.title = in.readString();
		// The type tag written earlier decides what is read back. The loader of this object's
		// runtime class is used to find any Parcelable class named in that tag.
		this.value = in.readValue(getClass().getClassLoader());
		this.surfix = in.readString();
	}
}
