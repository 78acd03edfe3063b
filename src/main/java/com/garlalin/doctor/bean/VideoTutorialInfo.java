/*
 * Carries a video tutorial record (id, name, cover, description, visibility, workflow state and
 * its list of PowerpointTemplateInfo sheets) between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor, which CREATOR calls, must write and read the
 * fields in the same order. Only description can be changed after construction.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VideoTutorialInfo implements Parcelable {

	private int id;
	private String name;
	private String cover;
	private String description;
	private String visibility;
	private String workflow_state;
	/**
	 * Read back from a parcel as an ArrayList, so a list of another kind comes back as an
	 * ArrayList after a round trip.
	 */
	private List<PowerpointTemplateInfo> sheets;

	public VideoTutorialInfo() {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getWorkflow_state() {
		return workflow_state;
	}

	public List<PowerpointTemplateInfo> getSheets() {
		return sheets;
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.cover);
		dest.writeString(this.description);
		dest.writeString(this.visibility);
		dest.writeString(this.workflow_state);
		dest.writeList(this.sheets);
	}

	public static final Creator<VideoTutorialInfo> CREATOR = new Creator<VideoTutorialInfo>() {
		@Override
		public VideoTutorialInfo createFromParcel(Parcel in) {
			return new VideoTutorialInfo(in);
		}

		@Override
		public VideoTutorialInfo[] newArray(int size) {
			return new VideoTutorialInfo[size];
		}
	};

	private VideoTutorialInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.cover = in.readString();
		this.description = in.readString();
		this.visibility = in.readString();
		this.workflow_state = in.readString();
		// The class loader lets the parcel rebuild the PowerpointTemplateInfo elements; a null
		// list written by writeList reads back as null.
		this.sheets = in.readArrayList(PowerpointTemplateInfo.class.getClassLoader());
	}
}
