/*
 * Holds a bank card's holder, bank, number and branch plus an id number, and moves them through a
 * Parcel or copies them with clone.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BankCardInfo implements Parcelable, Cloneable {
	private String card_holder;
	private String deposit_bank;
	private String card_number;
	private String bank_branch;
	private String id_number;

	public String getCard_holder() {
		return card_holder;
	}

	public void setCard_holder(String card_holder) {
		this.card_holder = card_holder;
	}

	public String getDeposit_bank() {
		return deposit_bank;
	}

	public void setDeposit_bank(String deposit_bank) {
		this.deposit_bank = deposit_bank;
	}

	public String getCard_number() {
		return card_number;
	}

	public void setCard_number(String card_number) {
		this.card_number = card_number;
	}

	public String getBank_branch() {
		return bank_branch;
	}

	public void setBank_branch(String bank_branch) {
		this.bank_branch = bank_branch;
	}

	public String getId_number() {
		return id_number;
	}

	public void setId_number(String id_number) {
		this.id_number = id_number;
	}

	public BankCardInfo() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The written order, holder then id number then bank, number and branch, differs from the
		// field order above; the private constructor reads in this same order, so both sides must
		// change together or later fields land in the wrong place.
		dest.writeString(this.card_holder);
		dest.writeString(this.id_number);
		dest.writeString(this.deposit_bank);
		dest.writeString(this.card_number);
		dest.writeString(this.bank_branch);
	}

	public static final Creator<BankCardInfo> CREATOR
					= new Creator<BankCardInfo>() {
		@Override
		public BankCardInfo createFromParcel(Parcel in) {
			return new BankCardInfo(in);
		}

		@Override
		public BankCardInfo[] newArray(int size) {
			return new BankCardInfo[size];
		}
	};

	private BankCardInfo(Parcel in) {
		this.card_holder = in.readString();
		this.id_number = in.readString();
		this.deposit_bank = in.readString();
		this.card_number = in.readString();
		this.bank_branch = in.readString();
	}

	/**
	 * Object.clone copies each field reference into a new instance, which works because the class
	 * declares Cloneable; both copies then share the same Strings, and a setter on one copy
	 * replaces only that copy's reference, leaving the other unchanged.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
