/*
 * Describes one automatic reply, with its id, name, tip, content and on/off status, and can travel
 * in a Parcel. Content and status are the only fields with setters.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AutoReplyInfo implements Parcelable {

	private int id;
	private String name;
	private String tip;
	private String content;
	private String status;

	public AutoReplyInfo() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTip() {
		return tip;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The reply is switched on when status is "on"; setStatus changes it.
	 */
	public boolean isOn() {
		// Comparing from the literal side keeps a null status from throwing; null or any other
		// value counts as off.
		return "on".equals(status);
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
		dest.writeString(this.tip);
		dest.writeString(this.content);
		dest.writeString(this.status);
	}

	public static final Creator<AutoReplyInfo> CREATOR = new Creator<AutoReplyInfo>() {
		@Override
		public AutoReplyInfo createFromParcel(Parcel in) {
			return new AutoReplyInfo(in);
		}

		@Override
		public AutoReplyInfo[] newArray(int size) {
			return new AutoReplyInfo[size];
		}
	};

	/**
	 * Reads the five values in the order writeToParcel wrote them; CREATOR is the only caller in
	 * this class.
	 */
	private AutoReplyInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.tip = in.readString();
		this.content = in.readString();
		this.status = in.readString();
	}
}
