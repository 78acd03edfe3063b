package com.garlalin.doctor.bean;

/**
 * One booking of an appointment time slot ("time_slots/{id}/bookings"): the booking patient.
 */
public class PatientAppointment {

	private int id;
	private int patient_id;
	private String name;
	private String avatar_url;

	public int getId() {
		return id;
	}

	public int getPatient_id() {
		return patient_id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}
}
