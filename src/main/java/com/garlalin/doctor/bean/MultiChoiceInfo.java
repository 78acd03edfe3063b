/*
 * Describes one option in a multiple-choice list, with a name, summary and selected state. It is
 * Parcelable: writeToParcel writes the three fields in order, and CREATOR rebuilds the object
 * through the private Parcel constructor, which reads them back in the same order.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiChoiceInfo implements Parcelable,Cloneable {
	
	public MultiChoiceInfo(){}

	private String	choice_name;
	private String choice_summary;
	private boolean choice_status;
	public String getChoice_name() {
		return choice_name;
	}
	public void setChoice_name(String choice_name) {
		this.choice_name = choice_name;
	}
	public boolean isChoice_status() {
		return choice_status;
	}
	public String getChoice_summary() {
		return choice_summary;
	}

	public void setChoice_summary(String choice_summary) {
		this.choice_summary = choice_summary;
	}

	public void setChoice_status(boolean choice_status) {
		this.choice_status = choice_status;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(choice_name);
		dest.writeString(choice_summary);
		// The flag is stored as one byte, 1 for true and 0 for false; the reader treats any
		// nonzero byte as true.
		dest.writeByte((byte) (choice_status ? 1 : 0));
	}

	public static final Parcelable.Creator<MultiChoiceInfo> CREATOR = new Parcelable.Creator<MultiChoiceInfo>() {  

        @Override  
        public MultiChoiceInfo createFromParcel(Parcel in) {  
  
            return new MultiChoiceInfo(in);  
        }  
  
        @Override  
        public MultiChoiceInfo[] newArray(int size) {  
            return new MultiChoiceInfo[size];  
        }  
    };  
  
    /**
     * Private, so parcel-based construction only goes through CREATOR; the reads mirror
     * writeToParcel exactly.
     */
    private MultiChoiceInfo(Parcel in) {
    	choice_name=in.readString();
    	choice_summary=in.readString();
    	choice_status=(in.readByte() != 0);
    	
    }     
 	
}
