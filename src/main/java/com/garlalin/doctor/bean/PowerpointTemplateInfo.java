/*
 * Holds the data for one page: id, page number, image and thumbnail strings, course_id, a float
 * duration and three audio fields plus a workflow state. As a Parcelable, writeToParcel and the
 * private Parcel constructor move all ten fields in one fixed order. CREATOR, also returned by
 * getCreator, rebuilds instances from that stream.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PowerpointTemplateInfo implements Parcelable {
    private int id;
    private int page;
    private String image;
    private String thumb;
    private int course_id;
    private float during;//时间
    private String audio;//音频下载地址
    /**
     * Although this is described as a done flag, it is stored as an int rather than a boolean, so
     * callers decide how to read its value; the parcel carries it as a plain int.
     */
    private int audio_uploaded_completed_at;//是否上传完
    private int audio_time_lasts;//时长
    private String workflow_state;//录音状态

    public String getWorkflow_state() {
        return workflow_state;
    }

    public void setWorkflow_state(String workflow_state) {
        this.workflow_state = workflow_state;
    }

    public int getCourse_id() {
        return course_id;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
    }

    public float getDuring() {
        return during;
    }

    public void setDuring(float during) {
        this.during = during;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public int getAudio_uploaded_completed_at() {
        return audio_uploaded_completed_at;
    }

    public void setAudio_uploaded_completed_at(int audio_uploaded_completed_at) {
        this.audio_uploaded_completed_at = audio_uploaded_completed_at;
    }

    public int getAudio_time_lasts() {
        return audio_time_lasts;
    }

    public void setAudio_time_lasts(int audio_time_lasts) {
        this.audio_time_lasts = audio_time_lasts;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public static Creator<PowerpointTemplateInfo> getCreator() {
        return CREATOR;
    }

    public PowerpointTemplateInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(page);
        dest.writeString(image);
        dest.writeString(thumb);
        dest.writeInt(course_id);
        // during is a float, written with writeFloat, so it must be read with readFloat at the
        // same position.
        dest.writeFloat(during);
        dest.writeString(audio);
        dest.writeInt(audio_uploaded_completed_at);
        dest.writeInt(audio_time_lasts);
        dest.writeString(workflow_state);
    }

    /**
     * Android finds this public static field by name when unparceling; it is declared after
     * getCreator, but static initialization sets it before any method can use it.
     */
    public static final Creator<PowerpointTemplateInfo> CREATOR = new Creator<PowerpointTemplateInfo>() {
        public PowerpointTemplateInfo createFromParcel(Parcel in) {
            return new PowerpointTemplateInfo(in);
        }

        public PowerpointTemplateInfo[] newArray(int size) {
            return new PowerpointTemplateInfo[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes. A null string field, such as image or audio,
     * is written as null and read back as null.
     */
    private PowerpointTemplateInfo(Parcel in) {
        id = in.readInt();
        page = in.readInt();
        image = in.readString();
        thumb = in.readString();
        course_id = in.readInt();
        during = in.readFloat();
        audio = in.readString();
        audio_uploaded_completed_at = in.readInt();
        audio_time_lasts = in.readInt();
        workflow_state = in.readString();
    }
}
