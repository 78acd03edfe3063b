/*
 * Parcelable choice item with an id, a name and a value string, rebuilt through CREATOR from its
 * own parcel layout.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PickInfo implements Parcelable {

	/**
	 * No setter writes this, so it is 0 for instances built with the public constructor; it is set
	 * only when read from a parcel or filled from outside.
	 */
	private int id;
	private String name;
	private String value;

	public PickInfo() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.value);
	}

	public static final Creator<PickInfo> CREATOR = new Creator<PickInfo>() {
		@Override
		public PickInfo createFromParcel(Parcel in) {
			return new PickInfo(in);
		}

		@Override
		public PickInfo[] newArray(int size) {
			return new PickInfo[size];
		}
	};

	private PickInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.value = in.readString();
	}
}
