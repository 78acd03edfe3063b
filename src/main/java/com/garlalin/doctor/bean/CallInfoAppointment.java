/*
 * One appointment slot with an id, date, start and end time strings, and booked and capacity
 * counts; this class stores both counts as given.
 */
package com.garlalin.doctor.bean;

public class CallInfoAppointment {

	private int id;
	private String date;
	private String starttime;
	private String endtime;
	private int booked;
	private int capacity;

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public int getBooked() {
		return booked;
	}

	public int getCapacity() {
		return capacity;
	}
}
