/*
 * Holds one ScheduleInfo for each of the day, week, month and year periods with plain getters and
 * setters; a period that was never set reads back as null.
 */
package com.garlalin.doctor.bean;

/**血压测量计划
 */
public class BloodPressureInfoSchedule {

    private ScheduleInfo day;
    private ScheduleInfo week;
    private ScheduleInfo month;
    private ScheduleInfo year;

    public ScheduleInfo getDay() {
        return day;
    }

    public void setDay(ScheduleInfo day) {
        this.day = day;
    }

    public ScheduleInfo getWeek() {
        return week;
    }

    public void setWeek(ScheduleInfo week) {
        this.week = week;
    }

    public ScheduleInfo getMonth() {
        return month;
    }

    public void setMonth(ScheduleInfo month) {
        this.month = month;
    }

    public ScheduleInfo getYear() {
        return year;
    }

    public void setYear(ScheduleInfo year) {
        this.year = year;
    }
}
