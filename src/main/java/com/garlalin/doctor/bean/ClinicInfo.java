/*
 * Holds a clinic's id, name, description, logo address, three int counts and a list of
 * DoctorMemberInfo members, and carries all of them through a Parcel. The doctors field has no
 * access modifier, so other classes in this package can read and assign it directly as well as
 * through the getter and setter.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ClinicInfo implements Parcelable {

	private int id;

	private String name;

	private String description;

	private int doctors_count;
	private int patients_count;
	private int services_count;
	private String logo_url;

	List<DoctorMemberInfo> doctors;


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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDoctors_count() {
		return doctors_count;
	}

	public void setDoctors_count(int doctors_count) {
		this.doctors_count = doctors_count;
	}

	public int getPatients_count() {
		return patients_count;
	}

	public void setPatients_count(int patients_count) {
		this.patients_count = patients_count;
	}

	public int getServices_count() {
		return services_count;
	}

	public void setServices_count(int services_count) {
		this.services_count = services_count;
	}

	public List<DoctorMemberInfo> getDoctors() {
		return doctors;
	}

	public void setDoctors(List<DoctorMemberInfo> doctors) {
		this.doctors = doctors;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.logo_url);
		dest.writeString(this.description);
		dest.writeInt(this.doctors_count);
		dest.writeInt(this.patients_count);
		dest.writeInt(this.services_count);
		// writeList writes the size and then each element through Parcel.writeValue, so every
		// DoctorMemberInfo must be a type Parcel can write; a null list is written as a size of
		// -1.
		dest.writeList(this.doctors);
	}

	public static final Creator<ClinicInfo> CREATOR
					= new Creator<ClinicInfo>() {
		@Override
		public ClinicInfo createFromParcel(Parcel in) {
			return new ClinicInfo(in);
		}

		@Override
		public ClinicInfo[] newArray(int size) {
			return new ClinicInfo[size];
		}
	};

	private ClinicInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.logo_url = in.readString();
		this.description = in.readString();
		this.doctors_count = in.readInt();
		this.patients_count = in.readInt();
		this.services_count = in.readInt();
		// readArrayList needs a class loader that can find DoctorMemberInfo to rebuild the
		// elements, and returns an ArrayList, or null when a null list was written.
		this.doctors = in.readArrayList(DoctorMemberInfo.class
						.getClassLoader());
	}
}
