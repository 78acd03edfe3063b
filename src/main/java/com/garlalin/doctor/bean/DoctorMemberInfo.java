/*
 * Holds a doctor member's id, name, avatar url and reason, plus a checked flag that a selection
 * list can toggle, and is Parcelable. The checked flag is written as a byte, 1 for true and 0 for
 * false, and any nonzero byte reads back as true.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DoctorMemberInfo implements Parcelable {

	private int id;
	private String name;
	private String avatar_url;
	private String reason;
	private boolean checked;

	public DoctorMemberInfo() {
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

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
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
		dest.writeString(this.reason);
		dest.writeByte((byte) (this.checked ? 1 : 0));
	}

	public static final Creator<DoctorMemberInfo> CREATOR = new Creator<DoctorMemberInfo>() {
		@Override
		public DoctorMemberInfo createFromParcel(Parcel in) {
			return new DoctorMemberInfo(in);
		}

		@Override
		public DoctorMemberInfo[] newArray(int size) {
			return new DoctorMemberInfo[size];
		}
	};

	/**
	 * Mirrors writeToParcel field by field: an int, three strings, then the checked byte. Changing
	 * the order on only one side corrupts every field after the change.
	 */
	private DoctorMemberInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.avatar_url = in.readString();
		this.reason = in.readString();
		this.checked = in.readByte() != 0;
	}
}
