/*
 * Group of DoctorMemberInfo entries under a category, with a role that can be set but not read
 * here. The setter stores the given doctors list itself, not a copy.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;

public class RecommendDoctorInfo {

	private String category;
	private String role;
	private ArrayList<DoctorMemberInfo> doctors;

	public String getCategory() {
		return category;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public ArrayList<DoctorMemberInfo> getDoctors() {
		return doctors;
	}

	public void setDoctors(ArrayList<DoctorMemberInfo> doctors) {
		this.doctors = doctors;
	}
}
