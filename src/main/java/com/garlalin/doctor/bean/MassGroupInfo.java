/*
 * Parcelable named group of patient ids with an update time, so a group can be handed between
 * Android components. writeToParcel and the private Parcel constructor move id, name, the id list
 * and updated_at in one fixed sequence. CREATOR is the entry point the platform calls to rebuild
 * it.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MassGroupInfo implements Parcelable {

	private int id;
	private String name;
	private ArrayList<Integer> patient_ids;
	private long updated_at;

	public MassGroupInfo() {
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

	public ArrayList<Integer> getPatient_ids() {
		return patient_ids;
	}

	public void setPatient_ids(ArrayList<Integer> patient_ids) {
		this.patient_ids = patient_ids;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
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
		// writeList stores the list size and then each Integer. A null list is written as a marker
		// that readArrayList turns back into null.
		dest.writeList(this.patient_ids);
		dest.writeLong(this.updated_at);
	}

	public static final Creator<MassGroupInfo> CREATOR = new Creator<MassGroupInfo>() {
		@Override
		public MassGroupInfo createFromParcel(Parcel in) {
			return new MassGroupInfo(in);
		}

		@Override
		public MassGroupInfo[] newArray(int size) {
			return new MassGroupInfo[size];
		}
	};

	private MassGroupInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.patient_ids = in.readArrayList(Integer.class.getClassLoader());
		this.updated_at = in.readLong();
	}
}
