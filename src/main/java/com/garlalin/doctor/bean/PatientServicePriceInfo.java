/*
 * Service price entry with a type, an action, an integer price and a product in good; action and
 * price can only be set.
 */
package com.garlalin.doctor.bean;

public class PatientServicePriceInfo {

	private String type;
	private String action;
	private int price;
	private PatientServicePriceProductInfo good;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public PatientServicePriceProductInfo getGood() {
		return good;
	}
}
