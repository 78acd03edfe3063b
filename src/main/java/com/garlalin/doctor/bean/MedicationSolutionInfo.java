/*
 * Parcelable named solution with a nullable id and a list of SolutionDetailItem, rebuilt through
 * CREATOR from the same field sequence it writes.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MedicationSolutionInfo implements Parcelable {

	/**
	 * Boxed so that having no id can be null; writeValue and readValue carry that null through a
	 * parcel, where writeInt could not.
	 */
	private Integer id;
	private String name;
	private List<SolutionDetailItem> details;

	public MedicationSolutionInfo() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public List<SolutionDetailItem> getDetails() {
		return details;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeValue(this.id);
		dest.writeString(this.name);
		dest.writeList(this.details);
	}

	public static final Creator<MedicationSolutionInfo> CREATOR = new Creator<MedicationSolutionInfo>() {
		@Override
		public MedicationSolutionInfo createFromParcel(Parcel in) {
			return new MedicationSolutionInfo(in);
		}

		@Override
		public MedicationSolutionInfo[] newArray(int size) {
			return new MedicationSolutionInfo[size];
		}
	};

	private MedicationSolutionInfo(Parcel in) {
		this.id = (Integer) in.readValue(Integer.class.getClassLoader());
		this.name = in.readString();
		// Each detail comes back through SolutionDetailItem.CREATOR, found with that class's
		// loader; a list written as null reads back as null.
		this.details = in.readArrayList(SolutionDetailItem.class.getClassLoader());
	}
}
