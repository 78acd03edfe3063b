/*
 * Read-only holder for one caller entry: id, name, gender, age, avatar url and call_order_status,
 * the last of these kept as a raw string.
 */
package com.garlalin.doctor.bean;

public class CallInfo {

	private int id;
	private String name;
	private String gender;
	private int age;
	private String avatar_url;
	private String call_order_status;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getCall_order_status() {
		return call_order_status;
	}
}
