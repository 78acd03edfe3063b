/*
 * Read-only pair of a service type and its integer price.
 */
package com.garlalin.doctor.bean;

public class ServicePrice {

	private String type;
	private int price;

	public String getType() {
		return type;
	}

	public int getPrice() {
		return price;
	}
}
