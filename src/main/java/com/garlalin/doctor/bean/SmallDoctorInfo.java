/*
 * Parcelable doctor summary with an id, profile strings, two patient counts and a type code. Every
 * field except monthly_patients_count can be set in code; that count is filled only from a parcel
 * or from outside. CREATOR and the private constructor rebuild the object from the layout that
 * writeToParcel produces.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SmallDoctorInfo implements Parcelable {

	private int id;
	private String name;
	private String avatar_url;
	private String level;
	private String hospital;
	private int patients_count;
	/**
	 * No setter writes this, so instances built with the public constructor keep 0 here.
	 */
	private int monthly_patients_count;
	private int type;

	public SmallDoctorInfo() {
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

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public int getPatients_count() {
		return patients_count;
	}

	public void setPatients_count(int patients_count) {
		this.patients_count = patients_count;
	}

	public int getMonthly_patients_count() {
		return monthly_patients_count;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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
		dest.writeString(this.hospital);
		dest.writeInt(this.patients_count);
		dest.writeInt(this.monthly_patients_count);
		dest.writeInt(this.type);
	}

	/**
	 * The platform finds this field by the name CREATOR, and newArray gives typed arrays when
	 * these objects are parcelled as arrays.
	 */
	public static final Creator<SmallDoctorInfo> CREATOR = new Creator<SmallDoctorInfo>() {
		@Override
		public SmallDoctorInfo createFromParcel(Parcel in) {
			return new SmallDoctorInfo(in);
		}

		@Override
		public SmallDoctorInfo[] newArray(int size) {
			return new SmallDoctorInfo[size];
		}
	};

	/**
	 * Reached only through CREATOR. A new field must be written and read at the same position; a
	 * gap would shift every later int and string and give wrong counts without any error.
	 */
	private SmallDoctorInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.avatar_url = in.readString();
		this.level = in.readString();
		this.hospital = in.readString();
		this.patients_count = in.readInt();
		this.monthly_patients_count = in.readInt();
		this.type = in.readInt();
	}
}
