/*
 * Parcelable region node with its own id, a parent_id, a name, a type code and an agency id. Every
 * field is settable, so regions can be built in code or carried between Android components through
 * CREATOR.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RegionInfo implements Parcelable {

	private int region_id;
	private int parent_id;
	private String region_name;
	private int region_type;
	private int agency_id;

	public RegionInfo() {
	}

	public int getRegion_id() {
		return region_id;
	}

	public void setRegion_id(int region_id) {
		this.region_id = region_id;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	public String getRegion_name() {
		return region_name;
	}

	public void setRegion_name(String region_name) {
		this.region_name = region_name;
	}

	public int getRegion_type() {
		return region_type;
	}

	public void setRegion_type(int region_type) {
		this.region_type = region_type;
	}

	public int getAgency_id() {
		return agency_id;
	}

	public void setAgency_id(int agency_id) {
		this.agency_id = agency_id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.region_id);
		dest.writeInt(this.parent_id);
		dest.writeString(this.region_name);
		dest.writeInt(this.region_type);
		dest.writeInt(this.agency_id);
	}

	/**
	 * Android looks this field up by the name CREATOR to rebuild a RegionInfo, and newArray
	 * supplies typed arrays when regions are parcelled as arrays.
	 */
	public static final Creator<RegionInfo> CREATOR = new Creator<RegionInfo>() {
		@Override
		public RegionInfo createFromParcel(Parcel in) {
			return new RegionInfo(in);
		}

		@Override
		public RegionInfo[] newArray(int size) {
			return new RegionInfo[size];
		}
	};

	/**
	 * Reached only through CREATOR. Each read must stay at the position of its write, because
	 * Parcel keeps no field names; a misplaced read would make later ints silently take a
	 * neighbour's value.
	 */
	private RegionInfo(Parcel in) {
		this.region_id = in.readInt();
		this.parent_id = in.readInt();
		this.region_name = in.readString();
		this.region_type = in.readInt();
		this.agency_id = in.readInt();
	}
}
