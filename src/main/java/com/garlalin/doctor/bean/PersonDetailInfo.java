/*
 * Carries one doctor profile: id, name, hospital, level, avatar, department, two follow flags and
 * three counters. As a Parcelable, the protected Parcel constructor must read the eleven fields in
 * exactly the order writeToParcel writes them, with each boolean stored as one byte. CREATOR, also
 * returned by getCREATOR, rebuilds instances from a Parcel. toString renders the object as JSON
 * with Gson.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class PersonDetailInfo implements Parcelable{

    private int id;
    private String name;
    private String hospital;
    private String level;
    private String avatar_url;
    /**
     * following and followed are separate flags, and each is parceled as its own byte.
     */
    private boolean following;
    private boolean followed;
    private String department;
    private int following_doctors_count;
    private int count_doctor_followers;
    private int tweets_count;

    public int getTweets_count() {
        return tweets_count;
    }

    public void setTweets_count(int tweets_count) {
        this.tweets_count = tweets_count;
    }


    /**
     * Returns the CREATOR declared below; that static final field is set during class
     * initialization, before any call to this method can run.
     */
    public static Creator<PersonDetailInfo> getCREATOR() {
        return CREATOR;
    }

    public static final Parcelable.Creator<PersonDetailInfo> CREATOR = new Parcelable.Creator<PersonDetailInfo>() {
        public PersonDetailInfo createFromParcel(Parcel source) {
            return new PersonDetailInfo(source);
        }

        public PersonDetailInfo[] newArray(int size) {
            return new PersonDetailInfo[size];
        }
    };

    public PersonDetailInfo() {
    }

    /**
     * Protected, so subclasses can chain to it. It reads each field at the position writeToParcel
     * wrote it, and a boolean is true for any non-zero byte.
     */
    protected PersonDetailInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.hospital = in.readString();
        this.level = in.readString();
        this.avatar_url = in.readString();
        this.following = in.readByte() != 0;
        this.followed = in.readByte() != 0;
        this.department = in.readString();
        this.following_doctors_count = in.readInt();
        this.count_doctor_followers = in.readInt();
        this.tweets_count = in.readInt();
    }

    @Override
    public String toString() {
        // Creates a new Gson on every call and serializes the fields reflectively, with field
        // names as JSON keys, such as {"id":3,"following":false,...}. By default Gson leaves out
        // null fields and static fields such as CREATOR.
        Gson gson = new Gson();
        return gson.toJson(this, PersonDetailInfo.class);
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

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getFollowing_doctors_count() {
        return following_doctors_count;
    }

    public void setFollowing_doctors_count(int following_doctors_count) {
        this.following_doctors_count = following_doctors_count;
    }

    public int getCount_doctor_followers() {
        return count_doctor_followers;
    }

    public void setCount_doctor_followers(int count_doctor_followers) {
        this.count_doctor_followers = count_doctor_followers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.hospital);
        dest.writeString(this.level);
        dest.writeString(this.avatar_url);
        // Each boolean takes one byte, 1 or 0.
        dest.writeByte(following ? (byte) 1 : (byte) 0);
        dest.writeByte(followed ? (byte) 1 : (byte) 0);
        dest.writeString(this.department);
        dest.writeInt(this.following_doctors_count);
        dest.writeInt(this.count_doctor_followers);
        dest.writeInt(this.tweets_count);
    }
}
