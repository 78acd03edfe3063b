/*
 * Carries one record of breathing-related readings, with its time span, comment and source,
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must list
 * the fields in the same order and with the same types, because a Parcel is read back by position.
 * The CREATOR is the only path into that constructor. The six Float readings may be null: they
 * travel as -1 and are turned back into null on the way in, while the primitive fields always
 * carry a value.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SleepBreathRecord implements Parcelable {

    private int id;
    private float ahi_avg;
    private float p_avg;
    private float leak_avg;
    /**
     * The six boxed Float fields from here to max_pr are the only ones that can hold null; the
     * others are primitives and default to 0.
     */
    private Float odi4;
    private Float average_spo2;
    private Float min_spo2;
    private Float average_pr;
    private Float min_pr;
    private Float max_pr;
    private float single_use_time;
    private String comment;
    private long start_time;
    private long end_time;
    private int source;

    public Float getOdi4() {
        return odi4;
    }

    public void setOdi4(Float odi4) {
        this.odi4 = odi4;
    }

    /**
     * Returns the same CREATOR instance that the Parcelable framework finds through the static
     * field.
     */
    public static Parcelable.Creator<SleepBreathRecord> getCREATOR() {
        return CREATOR;
    }

    public static final Creator<SleepBreathRecord> CREATOR = new Creator<SleepBreathRecord>() {
        @Override
        public SleepBreathRecord createFromParcel(Parcel in) {
            return new SleepBreathRecord(in);
        }

        @Override
        public SleepBreathRecord[] newArray(int size) {
            return new SleepBreathRecord[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * one side without the other shifts every later value.
     */
    protected SleepBreathRecord(Parcel in) {
        id = in.readInt();
        ahi_avg = in.readFloat();
        p_avg = in.readFloat();
        leak_avg = in.readFloat();

        // negative values mark absent optional readings
        odi4 = in.readFloat();
        // The check is < 0 rather than == -1, so a stored reading of -0.5 would also come back as
        // null, not just the -1 written for null.
        if (odi4 < 0){
            odi4 = null;
        }
        average_spo2 = in.readFloat();
        if (average_spo2 < 0){
            average_spo2 = null;
        }
        min_spo2 = in.readFloat();
        if (min_spo2 < 0){
            min_spo2 = null;
        }
        average_pr = in.readFloat();
        if (average_pr < 0){
            average_pr = null;
        }
        min_pr = in.readFloat();
        if (min_pr < 0){
            min_pr = null;
        }
        max_pr = in.readFloat();
        if (max_pr < 0){
            max_pr = null;
        }

        // After the optional block, the plain read order resumes, with comment read as a String
        // that may be null.
        single_use_time = in.readFloat();
        comment = in.readString();
        start_time = in.readLong();
        end_time = in.readLong();
        source = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getAhi_avg() {
        return ahi_avg;
    }

    public void setAhi_avg(float ahi_avg) {
        this.ahi_avg = ahi_avg;
    }

    public float getP_avg() {
        return p_avg;
    }

    public void setP_avg(float p_avg) {
        this.p_avg = p_avg;
    }

    public float getLeak_avg() {
        return leak_avg;
    }

    public void setLeak_avg(float leak_avg) {
        this.leak_avg = leak_avg;
    }
    public Float getAverage_spo2() {
        return average_spo2;
    }

    /**
     * Takes a primitive float, which is boxed on assignment, so this setter never stores null;
     * among the setters only setOdi4 accepts a Float.
     */
    public void setAverage_spo2(float average_spo2) {
        this.average_spo2 = average_spo2;
    }

    public Float getMin_spo2() {
        return min_spo2;
    }

    public void setMin_spo2(float min_spo2) {
        this.min_spo2 = min_spo2;
    }

    public Float getAverage_pr() {
        return average_pr;
    }

    public void setAverage_pr(float average_pr) {
        this.average_pr = average_pr;
    }

    public Float getMin_pr() {
        return min_pr;
    }

    public void setMin_pr(float min_pr) {
        this.min_pr = min_pr;
    }

    public Float getMax_pr() {
        return max_pr;
    }

    public void setMax_pr(float max_pr) {
        this.max_pr = max_pr;
    }

    public float getSingle_use_time() {
        return single_use_time;
    }

    public void setSingle_use_time(float single_use_time) {
        this.single_use_time = single_use_time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloat(ahi_avg);
        dest.writeFloat(p_avg);
        dest.writeFloat(leak_avg);
        // A null reading is written as -1 so that every float slot is still filled; the
        // constructor turns any negative value back into null.
        dest.writeFloat(odi4 == null ? -1 : odi4.floatValue());
        dest.writeFloat(average_spo2 == null ? -1 : average_spo2.floatValue());
        dest.writeFloat(min_spo2 == null ? -1 : min_spo2.floatValue());
        dest.writeFloat(average_pr == null ? -1 : average_pr.floatValue());
        dest.writeFloat(min_pr == null ? -1 : min_pr.floatValue());
        dest.writeFloat(max_pr == null ? -1 : max_pr.floatValue());
        dest.writeFloat(single_use_time);
        dest.writeString(comment);
        dest.writeLong(start_time);
        dest.writeLong(end_time);
        dest.writeInt(source);
    }
}
