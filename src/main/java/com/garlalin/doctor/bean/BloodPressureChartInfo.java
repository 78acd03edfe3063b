/*
 * Groups BloodPressureInfo records into four lists by day, week, month and year; each setter
 * stores the list reference it is given and each getter returns it as stored, null until set.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class BloodPressureChartInfo {

  private List<BloodPressureInfo> day;
  private List<BloodPressureInfo> week;
  private List<BloodPressureInfo> month;
  private List<BloodPressureInfo> year;

  public List<BloodPressureInfo> getDay() {
    return day;
  }

  public void setDay(List<BloodPressureInfo> day) {
    this.day = day;
  }

  public List<BloodPressureInfo> getWeek() {
    return week;
  }

  public void setWeek(List<BloodPressureInfo> week) {
    this.week = week;
  }

  public List<BloodPressureInfo> getMonth() {
    return month;
  }

  public void setMonth(List<BloodPressureInfo> month) {
    this.month = month;
  }

  public List<BloodPressureInfo> getYear() {
    return year;
  }

  public void setYear(List<BloodPressureInfo> year) {
    this.year = year;
  }

}
