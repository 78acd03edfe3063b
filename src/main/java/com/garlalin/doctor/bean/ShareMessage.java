/*
 * Parcelable share content: a title, a description, a link, remote and local image addresses, a
 * type code, and an optional Drawable kept only in memory. CREATOR rebuilds the six string and int
 * fields from a parcel, but the drawable never crosses.
 */
package com.garlalin.doctor.bean;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class ShareMessage implements Parcelable {

	private String title;
	private String desc;
	private String link;
	private String img_url;
	private String img_local_url;
	private int type;
	/**
	 * transient keeps this field out of Java serialization and out of Gson's default field
	 * handling. writeToParcel skips it too, so a copy rebuilt from a parcel has a null drawable.
	 */
	private transient Drawable drawable;

	public ShareMessage() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	/**
	 * img_local_url and type have no setters, so they stay null and 0 unless read from a parcel or
	 * filled from outside.
	 */
	public String getImg_local_url() {
		return img_local_url;
	}

	public int getType() {
		return type;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.title);
		dest.writeString(this.desc);
		dest.writeString(this.link);
		dest.writeString(this.img_url);
		dest.writeString(this.img_local_url);
		dest.writeInt(this.type);
	}

	public static final Creator<ShareMessage> CREATOR = new Creator<ShareMessage>() {
		@Override
		public ShareMessage createFromParcel(Parcel in) {
			return new ShareMessage(in);
		}

		@Override
		public ShareMessage[] newArray(int size) {
			return new ShareMessage[size];
		}
	};

	private ShareMessage(Parcel in) {
		this.title = in.readString();
		this.desc = in.readString();
		this.link = in.readString();
		this.img_url = in.readString();
		this.img_local_url = in.readString();
		this.type = in.readInt();
	}
}
