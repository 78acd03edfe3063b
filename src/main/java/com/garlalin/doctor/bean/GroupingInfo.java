/*
 * Describes one patient group: id, name, type, the updated_at time, the member patient_ids, a
 * patients_num count, an is_deleted flag and a UI checked flag. patients_num is stored separately
 * from patient_ids, and this class does not keep the two in step. As a Parcelable, writeToParcel
 * and the private Parcel constructor must go through the same eight fields in the same order.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupingInfo implements Parcelable {

	private int id;
	private String name;
	private String type;
	private long updated_at;
	private ArrayList<Integer> patient_ids;
	private int patients_num;
	private boolean is_deleted;
	private boolean checked;

	public GroupingInfo() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}

	public ArrayList<Integer> getPatient_ids() {
		return patient_ids;
	}

	public void setPatient_ids(ArrayList<Integer> patient_ids) {
		this.patient_ids = patient_ids;
	}

	public int getPatients_num() {
		return patients_num;
	}

	public void setPatients_num(int patients_num) {
		this.patients_num = patients_num;
	}

	public boolean isIs_deleted() {
		return is_deleted;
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
		dest.writeString(this.type);
		dest.writeLong(this.updated_at);
		dest.writeList(this.patient_ids);
		dest.writeInt(this.patients_num);
		// Both booleans are sent as bytes, 1 for true and 0 for false, with is_deleted first. The
		// reader treats any nonzero byte as true.
		dest.writeByte((byte) (this.is_deleted ? 1 : 0));
		dest.writeByte((byte) (this.checked ? 1 : 0));
	}

	public static final Creator<GroupingInfo> CREATOR = new Creator<GroupingInfo>() {
		@Override
		public GroupingInfo createFromParcel(Parcel in) {
			return new GroupingInfo(in);
		}

		@Override
		public GroupingInfo[] newArray(int size) {
			return new GroupingInfo[size];
		}
	};

	private GroupingInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.type = in.readString();
		this.updated_at = in.readLong();
		// patient_ids comes back as a new ArrayList of Integer, and a null list written by
		// writeList reads back as null.
		this.patient_ids = in.readArrayList(Integer.class.getClassLoader());
		this.patients_num = in.readInt();
		this.is_deleted = in.readByte() != 0;
		this.checked = in.readByte() != 0;
	}
}
