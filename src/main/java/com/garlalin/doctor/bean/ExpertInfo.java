/*
 * Holds an expert's profile, consultation counts and prices, like status, and chat summary fields
 * such as the unread count and last message time. It moves between Android components as a Parcel:
 * writeToParcel emits fields in a fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Any field added or removed has to change both
 * methods at the same position, or every later read takes the wrong slot.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExpertInfo implements Parcelable {

    private int db_id;
    private int id;
    private String easemob_account;
    private String name;
    private String role;
    private String title;//职称
    private String hospital;
    private String department;
    private String speciality;
    private String signature;//签名
    private String level;
    private String avatar_url;
    private int im_count;//图文咨询数
    private int phone_count;
    /**
     * Prices are doubles here, while DoctorDetail keeps its prices as strings.
     */
    private double im_price;//图文咨询价格
    private double phone_price;
    /**
     * may_bind is an int, not a boolean, so values other than 0 and 1 survive a round trip through
     * the Parcel.
     */
    private int may_bind;
    private int patient_count;//医生病例数

    /**
     * Unlike DoctorDetail, this getter returns the stored count as is, negatives included.
     */
    public int getPatient_count() {
        return patient_count;
    }

    public void setPatient_count(int patient_count) {
        this.patient_count = patient_count;
    }

    private String description;//描述，专家简介
    private int likes_count;
    private boolean has_liked;//是否赞过
    private int unread;
    private int fail;
    /**
     * lastmessage is not written to the Parcel, so a copy rebuilt from one has it null.
     */
    private String lastmessage;
    private long last_time;
    private String service_level;
    private String level_enum;
    private String service_level_enum;

    /**
     * Public no-argument constructor for building an instance field by field through setters; the
     * Parcel constructor is private and only CREATOR calls it.
     */
    public ExpertInfo() {
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getEasemob_account() {
        return easemob_account;
    }


    public void setEasemob_account(String easemob_account) {
        this.easemob_account = easemob_account;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getRole() {
        return role;
    }


    public void setRole(String role) {
        this.role = role;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getHospital() {
        return hospital;
    }


    public void setHospital(String hospital) {
        this.hospital = hospital;
    }


    public String getDepartment() {
        return department;
    }


    public void setDepartment(String department) {
        this.department = department;
    }


    public String getSpeciality() {
        return speciality;
    }


    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }


    public String getAvatar_url() {
        return avatar_url;
    }


    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }


    public int getIm_count() {
        return im_count;
    }


    public void setIm_count(int im_count) {
        this.im_count = im_count;
    }


    public int getPhone_count() {
        return phone_count;
    }


    public void setPhone_count(int phone_count) {
        this.phone_count = phone_count;
    }


    public double getIm_price() {
        return im_price;
    }


    public void setIm_price(double im_price) {
        this.im_price = im_price;
    }


    public double getPhone_price() {
        return phone_price;
    }


    public void setPhone_price(double phone_price) {
        this.phone_price = phone_price;
    }


    public int getDb_id() {
        return db_id;
    }


    public void setDb_id(int db_id) {
        this.db_id = db_id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getMay_bind() {
        return may_bind;
    }

    public void setMay_bind(int may_bind) {
        this.may_bind = may_bind;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public boolean isHas_liked() {
        return has_liked;
    }

    public void setHas_liked(boolean has_liked) {
        this.has_liked = has_liked;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public String getLastmessage() {
        return lastmessage;
    }

    public void setLastmessage(String lastmessage) {
        this.lastmessage = lastmessage;
    }

    public long getLast_time() {
        return last_time;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public String getService_level() {
        return service_level;
    }

    public void setService_level(String service_level) {
        this.service_level = service_level;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel_enum() {
        return level_enum;
    }

    public void setLevel_enum(String level_enum) {
        this.level_enum = level_enum;
    }

    public String getService_level_enum() {
        return service_level_enum;
    }

    public void setService_level_enum(String service_level_enum) {
        this.service_level_enum = service_level_enum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.db_id);
        dest.writeInt(this.id);
        dest.writeString(this.easemob_account);
        dest.writeString(this.name);
        dest.writeString(this.role);
        dest.writeString(this.title);
        dest.writeString(this.hospital);
        dest.writeString(this.department);
        dest.writeString(this.speciality);
        dest.writeString(this.signature);
        dest.writeString(this.level);
        dest.writeString(this.avatar_url);
        dest.writeInt(this.im_count);
        dest.writeInt(this.phone_count);
        // Prices travel as doubles, so a fractional price such as 9.5 keeps its fraction.
        dest.writeDouble(this.im_price);
        dest.writeDouble(this.phone_price);
        dest.writeInt(this.may_bind);
        dest.writeString(this.description);
        dest.writeInt(this.likes_count);
        // has_liked is encoded as 1 or 0, and the reader treats any non-zero int as true.
        dest.writeInt(this.has_liked ? 1 : 0);
        dest.writeInt(this.unread);
        dest.writeInt(this.fail);
        // avatar_url takes a second slot here, after fail. The reader consumes it again at the
        // same point, and the second read overwrites the first with the same text, so both slots
        // must stay for the later fields to line up.
        dest.writeString(this.avatar_url);
        dest.writeLong(this.last_time);
        dest.writeString(this.service_level);
        dest.writeString(this.level_enum);
        dest.writeString(this.service_level_enum);
        // patient_count is the last slot, so new fields appended after it must also be read after
        // it in the constructor.
        dest.writeInt(this.patient_count);
    }

    /**
     * Private, so instances are rebuilt from a Parcel only through CREATOR, which Android looks up
     * by name.
     */
    private ExpertInfo(Parcel in) {
        this.db_id = in.readInt();
        this.id = in.readInt();
        this.easemob_account = in.readString();
        this.name = in.readString();
        this.role = in.readString();
        this.title = in.readString();
        this.hospital = in.readString();
        this.department = in.readString();
        this.speciality = in.readString();
        this.signature = in.readString();
        this.level = in.readString();
        this.avatar_url = in.readString();
        this.im_count = in.readInt();
        this.phone_count = in.readInt();
        // Read with readDouble to match the writeDouble calls; an int read here would misplace
        // every later field.
        this.im_price = in.readDouble();
        this.phone_price = in.readDouble();
        this.may_bind = in.readInt();
        this.description = in.readString();
        this.likes_count = in.readInt();
        this.has_liked = in.readInt() != 0;
        this.unread = in.readInt();
        this.fail = in.readInt();
        // Second read of avatar_url, matching the second write; dropping it would shift last_time
        // and every field after it by one slot.
        this.avatar_url = in.readString();
        this.last_time = in.readLong();
        this.service_level = in.readString();
        this.level_enum = in.readString();
        this.service_level_enum = in.readString();
        this.patient_count = in.readInt();
    }

    /**
     * Android finds this static field by name; newArray only allocates an array of nulls for the
     * framework to fill.
     */
    public static final Parcelable.Creator<ExpertInfo> CREATOR = new Parcelable.Creator<ExpertInfo>() {
        @Override
        public ExpertInfo createFromParcel(Parcel in) {
            return new ExpertInfo(in);
        }

        @Override
        public ExpertInfo[] newArray(int size) {
            return new ExpertInfo[size];
        }
    };
}
