/*
 * Parcelable case entry with text content, an integer sub_type and a list of GroupDynamicImage,
 * rebuilt through CREATOR.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class OriginalCaseDetail implements Parcelable {

	private String content;
	private int sub_type;
	private List<GroupDynamicImage> images;

	public OriginalCaseDetail() {
	}

	public String getContent() {
		return content;
	}

	public int getSub_type() {
		return sub_type;
	}

	public List<GroupDynamicImage> getImages() {
		return images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeString(this.content);
		dest.writeInt(this.sub_type);
		// writeList writes each image through writeValue, so every element must be a type Parcel
		// accepts, such as a Parcelable, or writing throws at run time.
		dest.writeList(this.images);
	}

	public static final Creator<OriginalCaseDetail> CREATOR = new Creator<OriginalCaseDetail>() {
		@Override
		public OriginalCaseDetail createFromParcel(Parcel in) {
			return new OriginalCaseDetail(in);
		}

		@Override
		public OriginalCaseDetail[] newArray(int size) {
			return new OriginalCaseDetail[size];
		}
	};

	private OriginalCaseDetail(Parcel in) {
		this.content = in.readString();
		this.sub_type = in.readInt();
		// Elements are resolved with GroupDynamicImage's class loader; a list written as null
		// reads back as null.
		this.images = in.readArrayList(GroupDynamicImage.class.getClassLoader());
	}
}
