/*
 * Describes one image of a group post as an original URL and a thumbnail URL. It can be passed
 * between Android components as a Parcelable, and toString renders it as JSON through Gson.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

@SuppressWarnings("serial")
public class GroupDynamicImage implements Parcelable{
	private String originurl;
	private String thumburl;

	public String getOriginurl() {
		return originurl;
	}

	public void setOriginurl(String originurl) {
		this.originurl = originurl;
	}

	public String getThumburl() {
		return thumburl;
	}

	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}

	@Override
	public String toString() {
		Gson g = new Gson();
		// Gson serializes both string fields, so the text is a JSON object rather than a
		// hand-built string.
		return g.toJson(GroupDynamicImage.this, GroupDynamicImage.class);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads fields back in this exact order, originurl then thumburl,
		// so any new field must be added at the same position in both places.
		dest.writeString(originurl);
		dest.writeString(thumburl);
	}

	public final static Creator<GroupDynamicImage> CREATOR = new Creator<GroupDynamicImage>() {

		@Override
		public GroupDynamicImage createFromParcel(Parcel source) {
			return new GroupDynamicImage(source);
		}

		@Override
		public GroupDynamicImage[] newArray(int size) {
			return new GroupDynamicImage[size];
		}
	};

	public GroupDynamicImage() {

	}

	public GroupDynamicImage(Parcel in) {
		originurl = in.readString();
		thumburl = in.readString();
	}
}
