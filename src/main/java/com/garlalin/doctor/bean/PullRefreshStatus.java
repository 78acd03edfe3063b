/*
 * Keeps a set of saved state values (three ints, two booleans and a nested Parcelable) that can be
 * written to a Parcel and restored. writeToParcel and the private constructor use the same field
 * order. clone gives a field-by-field copy.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PullRefreshStatus implements Parcelable, Cloneable {

	private int STATE_STATE;

	private int STATE_MODE;

	private int STATE_CURRENT_MODE;

	private boolean STATE_SCROLLING_REFRESHING_ENABLED;

	private boolean STATE_SHOW_REFRESHING_VIEW;

	/**
	 * Holds another Parcelable nested inside this state; it is parceled with its own type
	 * information and may be null.
	 */
	private Parcelable STATE_SUPER;

	public PullRefreshStatus() {
	}

	

	public int getSTATE_STATE() {
		return STATE_STATE;
	}



	public void setSTATE_STATE(int sTATE_STATE) {
		STATE_STATE = sTATE_STATE;
	}



	public int getSTATE_MODE() {
		return STATE_MODE;
	}



	public void setSTATE_MODE(int sTATE_MODE) {
		STATE_MODE = sTATE_MODE;
	}



	public int getSTATE_CURRENT_MODE() {
		return STATE_CURRENT_MODE;
	}



	public void setSTATE_CURRENT_MODE(int sTATE_CURRENT_MODE) {
		STATE_CURRENT_MODE = sTATE_CURRENT_MODE;
	}



	public boolean isSTATE_SCROLLING_REFRESHING_ENABLED() {
		return STATE_SCROLLING_REFRESHING_ENABLED;
	}



	public void setSTATE_SCROLLING_REFRESHING_ENABLED(
			boolean sTATE_SCROLLING_REFRESHING_ENABLED) {
		STATE_SCROLLING_REFRESHING_ENABLED = sTATE_SCROLLING_REFRESHING_ENABLED;
	}



	public boolean isSTATE_SHOW_REFRESHING_VIEW() {
		return STATE_SHOW_REFRESHING_VIEW;
	}



	public void setSTATE_SHOW_REFRESHING_VIEW(boolean sTATE_SHOW_REFRESHING_VIEW) {
		STATE_SHOW_REFRESHING_VIEW = sTATE_SHOW_REFRESHING_VIEW;
	}



	public Parcelable getSTATE_SUPER() {
		return STATE_SUPER;
	}



	public void setSTATE_SUPER(Parcelable sTATE_SUPER) {
		STATE_SUPER = sTATE_SUPER;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PullRefreshStatus> CREATOR = new Creator<PullRefreshStatus>() {
		public PullRefreshStatus createFromParcel(Parcel in) {
			return new PullRefreshStatus(in);
		}

		public PullRefreshStatus[] newArray(int size) {
			return new PullRefreshStatus[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(STATE_STATE);
		dest.writeInt(STATE_MODE);
		dest.writeInt(STATE_CURRENT_MODE);

		// The booleans are sent as the ints 1 or 0, and the constructor treats any positive int as
		// true.
		dest.writeInt(STATE_SCROLLING_REFRESHING_ENABLED ? 1 : 0);
		dest.writeInt(STATE_SHOW_REFRESHING_VIEW ? 1 : 0);

		// writeParcelable records the nested object's class name before its data, so a null value
		// survives the round trip as null and a non-null value is rebuilt by its own CREATOR on
		// read.
		dest.writeParcelable(STATE_SUPER, flags);
	}

	private PullRefreshStatus(Parcel in) {
		STATE_STATE = in.readInt();
		STATE_MODE = in.readInt();
		STATE_CURRENT_MODE = in.readInt();

		STATE_SCROLLING_REFRESHING_ENABLED = in.readInt() > 0;
		STATE_SHOW_REFRESHING_VIEW = in.readInt() > 0;

		STATE_SUPER = in.readParcelable(Parcel.class.getClassLoader());
	}

	

	/**
	 * Relies on Object.clone, which is allowed because the class implements Cloneable. The copy is
	 * shallow: the ints and booleans are copied, but the STATE_SUPER object is shared with the
	 * clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
