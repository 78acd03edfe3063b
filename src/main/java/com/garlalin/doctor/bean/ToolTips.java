/*
 * Carries five statistics as strings, two monthly rates and three patient counts, and moves them
 * between Android components as a Parcelable. writeToParcel and the CREATOR's createFromParcel use
 * the same order of five writeString and readString calls, and a Parcel is read by position, so
 * that order is the contract between them. Values are never parsed or formatted here; a count such
 * as "12" stays text.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ToolTips implements Parcelable{
    private String monthly_satisfied_glucose_records_rate;
    private String monthly_satisfied_hypertension_records_rate;
    private String patients_count;
    private String monthly_patients_count;
    private String active_patients_count;

    public String getActive_patients_count() {
        return active_patients_count;
    }

    public void setActive_patients_count(String active_patients_count) {
        this.active_patients_count = active_patients_count;
    }

    public String getMonthly_patients_count() {
        return monthly_patients_count;
    }

    public void setMonthly_patients_count(String monthly_patients_count) {
        this.monthly_patients_count = monthly_patients_count;
    }

    public String getMonthly_satisfied_glucose_records_rate() {
        return monthly_satisfied_glucose_records_rate;
    }

    public void setMonthly_satisfied_glucose_records_rate(String monthly_satisfied_glucose_records_rate) {
        this.monthly_satisfied_glucose_records_rate = monthly_satisfied_glucose_records_rate;
    }

    public String getMonthly_satisfied_hypertension_records_rate() {
        return monthly_satisfied_hypertension_records_rate;
    }

    public void setMonthly_satisfied_hypertension_records_rate(String monthly_satisfied_hypertension_records_rate) {
        this.monthly_satisfied_hypertension_records_rate = monthly_satisfied_hypertension_records_rate;
    }

    public String getPatients_count() {
        return patients_count;
    }

    public void setPatients_count(String patients_count) {
        this.patients_count = patients_count;
    }

    /**
     * Builds the object with the no-argument constructor and fills it through setters rather than
     * through a Parcel constructor; because all five values are strings, swapping two reads would
     * exchange two values without any error.
     */
    public static final Creator<ToolTips> CREATOR = new Creator<ToolTips>() {
        @Override
        public ToolTips createFromParcel(Parcel source) {
            ToolTips info = new ToolTips();
            info.setMonthly_satisfied_glucose_records_rate(source.readString());
            info.setMonthly_satisfied_hypertension_records_rate(source.readString());
            info.setPatients_count(source.readString());
            info.setMonthly_patients_count(source.readString());
            info.setActive_patients_count(source.readString());
            return info;
        }

        @Override
        public ToolTips[] newArray(int size) {
            return new ToolTips[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are allowed, since Parcel.writeString and readString carry null through
        // unchanged.
        dest.writeString(monthly_satisfied_glucose_records_rate);
        dest.writeString(monthly_satisfied_hypertension_records_rate);
        dest.writeString(patients_count);
        dest.writeString(monthly_patients_count);
        dest.writeString(active_patients_count);
    }
}
