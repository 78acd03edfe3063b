/*
 * Parcelable service setting with a service name, an integer price and an enable flag. Price and
 * enable can be changed, and CREATOR rebuilds the whole object.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ServicesProjectInfo implements Parcelable {

	private String service;
	private int price;
	private boolean enable;

	public ServicesProjectInfo() {
	}

	public String getService() {
		return service;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.service);
		dest.writeInt(this.price);
		// The flag goes into the parcel as one byte, with true as 1 and false as 0.
		dest.writeByte((byte) (this.enable ? 1 : 0));
	}

	public static final Creator<ServicesProjectInfo> CREATOR = new Creator<ServicesProjectInfo>() {
		@Override
		public ServicesProjectInfo createFromParcel(Parcel in) {
			return new ServicesProjectInfo(in);
		}

		@Override
		public ServicesProjectInfo[] newArray(int size) {
			return new ServicesProjectInfo[size];
		}
	};

	private ServicesProjectInfo(Parcel in) {
		this.service = in.readString();
		this.price = in.readInt();
		// Any nonzero byte reads as true, so 1 comes back as true and 0 as false.
		this.enable = in.readByte() != 0;
	}
}
