/*
 * Carries a banner image address and a link address, and lets Android pass them between components
 * as a Parcel whose two strings are written and read in the same order.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DashboardInfo implements Parcelable {

    private String banner_url;
    private String url;

    public String getUrl() {
        // Returns an empty string instead of null, unlike getBanner_url.
        return url == null ? "" : url;
    }

    public void setBanner_url(String banner_url) {
        this.banner_url = banner_url;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DashboardInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The creator reads banner_url first and url second, so this order must match it.
        dest.writeString(this.banner_url);
        dest.writeString(this.url);
    }

    public static final Creator<DashboardInfo> CREATOR = new Creator<DashboardInfo>() {
        @Override
        public DashboardInfo createFromParcel(Parcel source) {
            DashboardInfo info = new DashboardInfo();
            info.setBanner_url(source.readString());
            info.setUrl(source.readString());
            return info;
        }

        @Override
        public DashboardInfo[] newArray(int size) {
            return new DashboardInfo[size];
        }
    };
}
