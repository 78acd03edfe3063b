/*
 * Holds one attribute entry of an online patient record as four strings: name_I18n, execable,
 * visilibity and name, each with a plain getter and setter.
 */
package com.garlalin.doctor.bean;

public class OnlinePatientAttributeInfo {
	private String name_I18n;
	private String execable;
	private String visilibity;
	private String name;
	public String getName_I18n() {
		return name_I18n;
	}
	public void setName_I18n(String name_I18n) {
		this.name_I18n = name_I18n;
	}
	public String getExecable() {
		return execable;
	}
	public void setExecable(String execable) {
		this.execable = execable;
	}
	public String getVisilibity() {
		return visilibity;
	}
	public void setVisilibity(String visilibity) {
		this.visilibity = visilibity;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
