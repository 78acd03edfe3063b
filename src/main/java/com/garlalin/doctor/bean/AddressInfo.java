/*
 * Holds a province name, a city name and an error string, with getters and setters, and can be
 * Java-serialized.
 */
package com.garlalin.doctor.bean;

import java.io.Serializable;

public class AddressInfo implements Serializable {

	/**
	 * A fixed id keeps the serialized form readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String province_name;
	private String city_name;
	private String error;

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
