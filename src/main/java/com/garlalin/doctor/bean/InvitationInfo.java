/*
 * Holds an invitation entry's id, name, logo url and url, all settable, and implements Parcelable
 * so it can move between Android components. writeToParcel writes the int id and then three
 * strings, and the private Parcel constructor reads them back in that order.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class InvitationInfo implements Parcelable {

	private int id;
	private String name;
	private String logo_url;
	private String url;

	/**
	 * Public no-arg constructor for building an instance through setters; id starts at 0 and the
	 * strings start as null.
	 */
	public InvitationInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
		dest.writeString(this.logo_url);
		dest.writeString(this.url);
	}

	public static final Creator<InvitationInfo> CREATOR = new Creator<InvitationInfo>() {
		@Override
		public InvitationInfo createFromParcel(Parcel in) {
			return new InvitationInfo(in);
		}

		@Override
		public InvitationInfo[] newArray(int size) {
			return new InvitationInfo[size];
		}
	};

	/**
	 * Keep this in step with writeToParcel: any change of order moves later strings into the wrong
	 * fields.
	 */
	private InvitationInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.logo_url = in.readString();
		this.url = in.readString();
	}
}
