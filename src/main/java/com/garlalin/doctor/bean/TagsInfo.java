/*
 * Parcelable tag with a title, a value and a name. Title and value are read-only and name is
 * write-only, and all three cross a parcel as strings through CREATOR.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TagsInfo implements Parcelable {

	private String title;
	private String value;
	private String name;

	public TagsInfo() {
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.title);
		dest.writeString(this.value);
		dest.writeString(this.name);
	}

	public static final Creator<TagsInfo> CREATOR = new Creator<TagsInfo>() {
		@Override
		public TagsInfo createFromParcel(Parcel in) {
			return new TagsInfo(in);
		}

		@Override
		public TagsInfo[] newArray(int size) {
			return new TagsInfo[size];
		}
	};

	private TagsInfo(Parcel in) {
		this.title = in.readString();
		this.value = in.readString();
		// The strings come back in the sequence they were written; swapping two reads would
		// silently exchange their texts, since all three are plain strings.
		this.name = in.readString();
	}
}
