/*
 * Parcelable template preview with an id, a name, a cover and a list of PowerpointTemplateInfo
 * sheets, carried through a parcel so it can be handed between Android components.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PowerpointTemplatePreviewInfo implements Parcelable {

	private int id;
	private String name;
	private String cover;
	private List<PowerpointTemplateInfo> sheets;

	public PowerpointTemplatePreviewInfo() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public List<PowerpointTemplateInfo> getSheets() {
		return sheets;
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
		dest.writeString(this.cover);
		// Each sheet goes through writeValue, so PowerpointTemplateInfo must be a type Parcel can
		// write, such as a Parcelable, or this call throws.
		dest.writeList(this.sheets);
	}

	public static final Creator<PowerpointTemplatePreviewInfo> CREATOR = new Creator<PowerpointTemplatePreviewInfo>() {
		@Override
		public PowerpointTemplatePreviewInfo createFromParcel(Parcel in) {
			return new PowerpointTemplatePreviewInfo(in);
		}

		@Override
		public PowerpointTemplatePreviewInfo[] newArray(int size) {
			return new PowerpointTemplatePreviewInfo[size];
		}
	};

	private PowerpointTemplatePreviewInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.cover = in.readString();
		// Reads the sheets back with the element class's loader; a null list comes back as null
		// and an empty one as an empty ArrayList.
		this.sheets = in.readArrayList(PowerpointTemplateInfo.class.getClassLoader());
	}
}
