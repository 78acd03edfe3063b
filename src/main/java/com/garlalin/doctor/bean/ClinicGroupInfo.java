/*
 * Holds a clinic group's id, name, logo address, abbreviation and three counts, and carries them
 * through a Parcel or a clone. The counts are kept as strings, as received, with no parsing.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ClinicGroupInfo implements Parcelable, Cloneable {

  private int id;
  private String name;
  private String logo_url;
  private String abbreviation;
  private String clinics_count;
  private String doctors_count;
  private String patients_count;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getAbbreviation() {
    return abbreviation;
  }

  public void setAbbreviation(String abbreviation) {
    this.abbreviation = abbreviation;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLogo_url() {
    return logo_url;
  }

  public void setLogo_url(String logo_url) {
    this.logo_url = logo_url;
  }

  public String getClinics_count() {
    return clinics_count;
  }

  public void setClinics_count(String clinics_count) {
    this.clinics_count = clinics_count;
  }

  public String getDoctors_count() {
    return doctors_count;
  }

  public void setDoctors_count(String doctors_count) {
    this.doctors_count = doctors_count;
  }

  public String getPatients_count() {
    return patients_count;
  }

  public void setPatients_count(String patients_count) {
    this.patients_count = patients_count;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The written order is id, abbreviation, name, logo address, then the three counts, which
    // differs from the declaration order; the private constructor reads in exactly this order, and
    // a change made on one side only would put every later field in the wrong place.
    dest.writeInt(this.id);
    dest.writeString(this.abbreviation);
    dest.writeString(this.name);
    dest.writeString(this.logo_url);
    dest.writeString(this.clinics_count);
    dest.writeString(this.doctors_count);
    dest.writeString(this.patients_count);
  }

  public static final Parcelable.Creator<ClinicGroupInfo> CREATOR
          = new Parcelable.Creator<ClinicGroupInfo>() {
    @Override
    public ClinicGroupInfo createFromParcel(Parcel in) {
      return new ClinicGroupInfo(in);
    }

    @Override
    public ClinicGroupInfo[] newArray(int size) {
      return new ClinicGroupInfo[size];
    }
  };

  private ClinicGroupInfo(Parcel in) {
    this.id = in.readInt();
    this.abbreviation = in.readString();
    this.name = in.readString();
    this.logo_url = in.readString();
    this.clinics_count = in.readString();
    this.doctors_count = in.readString();
    this.patients_count = in.readString();
  }

  /**
   * Works because the class declares Cloneable; Object.clone gives a new instance holding the same
   * field values, and since every field is an int or a String, the copy can be changed through its
   * setters without affecting the original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
