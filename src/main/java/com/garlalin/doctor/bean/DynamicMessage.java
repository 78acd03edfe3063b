/*
 * Describes one notification event: who acted, on which target, when it was created and read, and
 * any comment, image or share options attached. It can be rendered as JSON through Gson in
 * toString and moved between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must list the same fields in the same order with the same encodings, because each
 * read consumes the next slot.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class DynamicMessage implements Parcelable {
    private String notify_type;
    private String target_type;
    private int target_id;
    private int actor_id;
    private String actor_name;
    private String actor_thumburl;
    private long created_at;
    private long read_at;
    private String comment;
    private String image;
    private boolean deleted;
    private ShareMessage share_opts;
    private boolean original_anamnese;

    public boolean isOriginal_anamnese() {
        return original_anamnese;
    }

    public void setOriginal_anamnese(boolean original_anamnese) {
        this.original_anamnese = original_anamnese;
    }

    public ShareMessage getShare_opts() {
        return share_opts;
    }

    public void setShare_opts(ShareMessage share_opts) {
        this.share_opts = share_opts;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getActor_id() {
        return actor_id;
    }

    public void setActor_id(int actor_id) {
        this.actor_id = actor_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNotify_type() {
        return notify_type;
    }

    public void setNotify_type(String notify_type) {
        this.notify_type = notify_type;
    }

    public String getTarget_type() {
        return target_type;
    }

    public void setTarget_type(String target_type) {
        this.target_type = target_type;
    }

    public int getTarget_id() {
        return target_id;
    }

    public void setTarget_id(int target_id) {
        this.target_id = target_id;
    }


    public String getActor_name() {
        return actor_name;
    }

    public void setActor_name(String actor_name) {
        this.actor_name = actor_name;
    }

    public String getActor_thumburl() {
        return actor_thumburl;
    }

    public void setActor_thumburl(String actor_thumburl) {
        this.actor_thumburl = actor_thumburl;
    }


    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public long getRead_at() {
        return read_at;
    }

    public void setRead_at(long read_at) {
        this.read_at = read_at;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String toString() {
        // Builds a new Gson on every call and serialises the instance fields, including the nested
        // share options, so printing a message yields its full JSON form.
        Gson gson = new Gson();
        return gson.toJson(this, DynamicMessage.class);
    }

    /**
     * Lets callers create an empty message and fill it through setters; without it, the Parcel
     * constructor below would be the only one.
     */
    public DynamicMessage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notify_type);
        dest.writeString(this.target_type);
        dest.writeInt(this.target_id);
        dest.writeInt(this.actor_id);
        dest.writeString(this.actor_name);
        dest.writeString(this.actor_thumburl);
        dest.writeLong(this.created_at);
        dest.writeLong(this.read_at);
        dest.writeString(this.comment);
        dest.writeString(this.image);
        // deleted travels as a single byte, 1 for true and 0 for false, and must be read back with
        // readByte.
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        // The nested ShareMessage is written with its class name and the same flags, and a null
        // share_opts is written as null and read back as null.
        dest.writeParcelable(this.share_opts, flags);
        // Unlike deleted, this flag is sent as a full int, and the reader treats only 1 as true.
        dest.writeInt(this.original_anamnese ? 1 : 0);
    }

    protected DynamicMessage(Parcel in) {
        this.notify_type = in.readString();
        this.target_type = in.readString();
        this.target_id = in.readInt();
        this.actor_id = in.readInt();
        this.actor_name = in.readString();
        this.actor_thumburl = in.readString();
        this.created_at = in.readLong();
        this.read_at = in.readLong();
        this.comment = in.readString();
        this.image = in.readString();
        this.deleted = in.readByte() != 0;
        // ShareMessage's own class loader is passed so the nested object can be found and
        // recreated through its creator.
        this.share_opts = in.readParcelable(ShareMessage.class.getClassLoader());
        this.original_anamnese = in.readInt() == 1;
    }

    /**
     * Android finds this static field by name to rebuild messages, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<DynamicMessage> CREATOR = new Creator<DynamicMessage>() {
        @Override
        public DynamicMessage createFromParcel(Parcel source) {
            return new DynamicMessage(source);
        }

        @Override
        public DynamicMessage[] newArray(int size) {
            return new DynamicMessage[size];
        }
    };
}
