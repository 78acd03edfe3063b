/*
 * Pairs a date string with two BloodPressureInfo values, morning and day, for one row; either
 * value stays null until its setter is called.
 */
package com.garlalin.doctor.bean;

public class BloodPressureTableInfo {

    private String date;

    private BloodPressureInfo morning;

    private BloodPressureInfo day;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public BloodPressureInfo getMorning() {
        return morning;
    }

    public void setMorning(BloodPressureInfo morning) {
        this.morning = morning;
    }

    public BloodPressureInfo getDay() {
        return day;
    }

    public void setDay(BloodPressureInfo day) {
        this.day = day;
    }
}
