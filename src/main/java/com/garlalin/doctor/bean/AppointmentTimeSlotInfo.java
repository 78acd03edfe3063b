/*
 * Describes one appointment slot: its date, slot text, type and price, how many places are booked
 * out of its capacity, and its start and end times.
 */
package com.garlalin.doctor.bean;

public class AppointmentTimeSlotInfo {

	private int id;
	private String date;
	private String slot;
	private String slot_type;
	private String price;
	private int booked;
	private int capacity;
	private long starttime;
	private long endtime;

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getSlot() {
		return slot;
	}

	public String getSlot_type() {
		return slot_type;
	}

	public String getPrice() {
		return price;
	}

	public int getBooked() {
		return booked;
	}

	/**
	 * Only booked and starttime can be changed after creation; the other fields have getters only.
	 */
	public void setBooked(int booked) {
		this.booked = booked;
	}

	public int getCapacity() {
		return capacity;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public long getEndtime() {
		return endtime;
	}
}
