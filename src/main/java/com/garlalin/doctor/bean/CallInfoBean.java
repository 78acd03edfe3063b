/*
 * Wraps a CallInfomation and an id for passing through a Parcel. writeToParcel nests the
 * CallInfomation with writeParcelable and then writes the id, and CREATOR reads them back in that
 * order, loading the nested object with CallInfomation's class loader; a null CallInfomation is
 * written as null and reads back as null.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CallInfoBean implements Parcelable {

    private CallInfomation callInfomation;
    private int id;

    public CallInfoBean() {
    }

    public CallInfomation getCallInfomation() {
        return callInfomation;
    }

    public void setCallInfomation(CallInfomation callInfomation) {
        this.callInfomation = callInfomation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.callInfomation, flags);
        dest.writeInt(this.id);
    }

    public static final Parcelable.Creator<CallInfoBean> CREATOR = new Parcelable.Creator<CallInfoBean>() {
        @Override
        public CallInfoBean createFromParcel(Parcel source) {
            CallInfoBean bean = new CallInfoBean();
            bean.setCallInfomation(
                    (CallInfomation) source.readParcelable(CallInfomation.class.getClassLoader()));
            bean.setId(source.readInt());
            return bean;
        }

        @Override
        public CallInfoBean[] newArray(int size) {
            return new CallInfoBean[size];
        }
    };
}
