/*
 * Describes one medicine entry: id, name, dosage, unit, frequency, medicine type and sub type,
 * start date, form, and two string lists, repeat and alarms. Most fields have setters, so a screen
 * can fill a new instance, but form, repeat and alarms have getters only. As a Parcelable,
 * writeToParcel and the private Parcel constructor handle the nine single-value fields in order
 * and then the two lists.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DrugInfo implements Parcelable {

	private int id;
	private String name;
	private String dosage;
	private String unit;
	private String frequency;
	private String medicine_type;
	private String sub_type;
	private String startdate;
	private String form;
	private List<String> repeat;
	private List<String> alarms;

	public DrugInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDosage() {
		return dosage;
	}

	public void setDosage(String dosage) {
		this.dosage = dosage;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getMedicine_type() {
		return medicine_type;
	}

	public void setMedicine_type(String medicine_type) {
		this.medicine_type = medicine_type;
	}

	public String getSub_type() {
		return sub_type;
	}

	public void setSub_type(String sub_type) {
		this.sub_type = sub_type;
	}

	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getForm() {
		return form;
	}

	public List<String> getRepeat() {
		return repeat;
	}

	public List<String> getAlarms() {
		return alarms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor below.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.dosage);
		dest.writeString(this.unit);
		dest.writeString(this.frequency);
		dest.writeString(this.medicine_type);
		dest.writeString(this.sub_type);
		dest.writeString(this.startdate);
		dest.writeString(this.form);
		// writeList tags each element with its type, and a null list is written as a marker that
		// reads back as null.
		dest.writeList(this.repeat);
		dest.writeList(this.alarms);
	}

	public static final Creator<DrugInfo> CREATOR = new Creator<DrugInfo>() {
		@Override
		public DrugInfo createFromParcel(Parcel in) {
			return new DrugInfo(in);
		}

		@Override
		public DrugInfo[] newArray(int size) {
			return new DrugInfo[size];
		}
	};

	private DrugInfo(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.dosage = in.readString();
		this.unit = in.readString();
		this.frequency = in.readString();
		this.medicine_type = in.readString();
		this.sub_type = in.readString();
		this.startdate = in.readString();
		this.form = in.readString();
		// readArrayList builds a new ArrayList with the elements in write order, so repeat and
		// alarms always come back as ArrayList, whatever List type was written. The class loader
		// matters only for element types that need one, and plain strings do not.
		this.repeat = in.readArrayList(String.class.getClassLoader());
		this.alarms = in.readArrayList(String.class.getClassLoader());
	}
}
