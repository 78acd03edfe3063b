/*
 * Holds an assistant's id, name, avatar url and level, and implements Parcelable so it can be sent
 * in Intents or Bundles. writeToParcel writes the id first as an int and then three strings; the
 * private Parcel constructor reads them in that exact order.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudocAssistantsInfo implements Parcelable {

	private int id;
	private String name;
	private String avatar_url;
	private String level;

	public CloudocAssistantsInfo() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getLevel() {
		return level;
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
		dest.writeString(this.avatar_url);
		dest.writeString(this.level);
	}

	public static final Creator<CloudocAssistantsInfo> CREATOR = new Creator<CloudocAssistantsInfo>() {
		@Override
		public CloudocAssistantsInfo createFromParcel(Parcel in) {
			return new CloudocAssistantsInfo(in);
		}

		@Override
		public CloudocAssistantsInfo[] newArray(int size) {
			return new CloudocAssistantsInfo[size];
		}
	};

	/**
	 * A field added to writeToParcel must be read at the same position here, or every later read
	 * shifts into the wrong field.
	 */
	private CloudocAssistantsInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.avatar_url = in.readString();
		this.level = in.readString();
	}
}
