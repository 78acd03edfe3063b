/*
 * Carries an avatar, an auth image and a can_update flag through a Parcel. writeToParcel stores
 * the flag as 1 or 0 because it writes ints, and CREATOR rebuilds the object through the default
 * constructor and the setters, reading avatar, flag and auth image in the order they were written;
 * any int other than 1 reads back as false.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthInfo implements Parcelable {

	private String avatar;// 医生头像

	private boolean can_update;// 是否可以修改头像和照片

	private String auth_image;

	public String getAuth_image() {
		return auth_image;
	}

	public void setAuth_image(String auth_image) {
		this.auth_image = auth_image;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isCan_update() {
		return can_update;
	}

	public void setCan_update(boolean can_update) {
		this.can_update = can_update;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.avatar);
		dest.writeInt(this.can_update ? 1 : 0);
		dest.writeString(this.auth_image);
	}

	public static final Creator<AuthInfo> CREATOR = new Creator<AuthInfo>() {

		@Override
		public AuthInfo createFromParcel(Parcel source) {

			AuthInfo info = new AuthInfo();
			info.setAvatar(source.readString());
			info.setCan_update(source.readInt() == 1 ? true : false);
			info.setAuth_image(source.readString());
			return info;
		}

		@Override
		public AuthInfo[] newArray(int size) {
			return new AuthInfo[size];
		}

	};
}
