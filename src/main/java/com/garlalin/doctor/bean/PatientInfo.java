/*
 * Holds one patient record with nullable numeric measurements and several string lists, and lets
 * it pass between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must write and read the same fields in the same order, because a Parcel carries no
 * field names. CREATOR is what Android uses to rebuild an instance from that stream. A null
 * height, weight, bingcheng or age is sent as -1 and turned back into null on read. toSplitString
 * and toSplitPatientCard join the lists into comma-separated text.
 */
package com.garlalin.doctor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientInfo implements Parcelable {
    private int uid;
    private String avatar_url;
    private String yyid;
    private String name;
    private String gender;
    private String easemob_account;
    /**
     * The Integer and Double wrapper types on age, height, weight and bingcheng let "not set" stay
     * distinct from zero, and the parcel code keeps that distinction with a -1 sentinel.
     */
    private Integer age;
    private Integer height;
    private Double weight;
    private List<String> disease;
    private Integer bingcheng;
    private String comment;
    private int level;
    private long updated_at;
    /**
     * Set through setChecked and carried through the parcel as a single byte.
     */
    private boolean checked;
    private String status_types;
    private List<String> devices;
    private List<String> monitors;
    private List<TagsInfo> tags_list;
    private int doctor_id;
    private List<OnlinePatientAttributeInfo> sources;
    private String service_level;

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public List<OnlinePatientAttributeInfo> getSources() {
        return sources;
    }

    public void setSources(List<OnlinePatientAttributeInfo> sources) {
        this.sources = sources;
    }

    public List<TagsInfo> getTags() {
        return tags_list;
    }

    public void setTags(List<TagsInfo> tags_list) {
        this.tags_list = tags_list;
    }

    public PatientInfo() {
    }

    /**
     * Android finds this public static field by name to recreate instances from a Parcel; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Creator<PatientInfo> CREATOR = new Creator<PatientInfo>() {

        public PatientInfo createFromParcel(Parcel in) {
            return new PatientInfo(in);
        }

        public PatientInfo[] newArray(int size) {
            return new PatientInfo[size];
        }
    };

    public static Creator<PatientInfo> getCreator() {
        return CREATOR;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getYyid() {
        return yyid;
    }

    public void setYyid(String yyid) {
        this.yyid = yyid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEasemob_account() {
        return easemob_account;
    }

    public void setEasemob_account(String easemob_account) {
        this.easemob_account = easemob_account;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getBingcheng() {
        return bingcheng;
    }

    public void setBingcheng(Integer bingcheng) {
        this.bingcheng = bingcheng;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean isSelect) {
        this.checked = isSelect;
    }

    public List<String> getDisease() {
        return disease;
    }

    public void setDisease(List<String> disease) {
        this.disease = disease;
    }

    public String getStatus_types() {
        return status_types;
    }

    public void setStatus_types(String status_types) {
        this.status_types = status_types;
    }

    public int getDoctor_id() {
        return doctor_id;
    }

    public void setDoctor_id(int doctor_id) {
        this.doctor_id = doctor_id;
    }

    public List<String> getMonitors() {
        return monitors;
    }

    public void setMonitors(List<String> monitors) {
        this.monitors = monitors;
    }

    public String getService_level() {
        return service_level;
    }

    public void setService_level(String service_level) {
        this.service_level = service_level;
    }

    /**
     * Joins disease into one string by adding a comma after every element except the last: for
     * ["a","b","c"] the loop appends "a," and "b," and then "c" is added bare, giving "a,b,c".
     * Returns null, not an empty string, when disease is null or empty.
     */
    public String toSplitString() {
        String split = null;
        if (disease != null && disease.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < disease.size() - 1; i++) {
                sb.append(disease.get(i) + ",");
            }
            // Appending the last element outside the loop keeps a trailing comma off; a one-item
            // list skips the loop entirely and yields just that item.
            sb.append(disease.get(disease.size() - 1));
            split = sb.toString();
        }
        return split;
    }

    /**
     * Builds a map under the keys disease, monitors and devices, each list joined with commas in
     * the same way as toSplitString. A key is left out entirely when its list is null or empty, so
     * the map may be empty but is never null.
     */
    public Map<String, String> toSplitPatientCard() {
        Map<String, String> cardMap = new HashMap<String, String>();
        if (disease != null && disease.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < disease.size() - 1; i++) {
                sb.append(disease.get(i) + ",");
            }
            sb.append(disease.get(disease.size() - 1));
            cardMap.put("disease", sb.toString());
        }

        if (monitors != null && monitors.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < monitors.size() - 1; i++) {
                sb.append(monitors.get(i) + ",");
            }
            sb.append(monitors.get(monitors.size() - 1));
            cardMap.put("monitors", sb.toString());
        }

        if (devices != null && devices.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < devices.size() - 1; i++) {
                sb.append(devices.get(i) + ",");
            }
            sb.append(devices.get(devices.size() - 1));
            cardMap.put("devices", sb.toString());
        }
        return cardMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(yyid);
        dest.writeString(name);
        dest.writeString(avatar_url);
        dest.writeString(gender);
        dest.writeString(easemob_account);
        // -1 stands for a null Integer. The constructor maps any negative value back to null, so a
        // negative height that was really set also comes back as null.
        dest.writeInt(height == null ? -1 : height);
        // Weight uses the same sentinel, written as the double -1.0.
        dest.writeDouble(weight == null ? -1 : weight.doubleValue());
        dest.writeString(comment);
        dest.writeInt(bingcheng == null ? -1 : bingcheng);
        dest.writeInt(level);
        dest.writeInt(age == null ? -1 : age.intValue());
        // writeList records each element's type along with it; a null list is written as a null
        // marker and reads back as null.
        dest.writeList(disease);
        dest.writeLong(updated_at);
        // Stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(status_types);
        dest.writeInt(doctor_id);
        dest.writeList(tags_list);
        dest.writeList(monitors);
        dest.writeList(devices);
        dest.writeList(sources);
        dest.writeString(service_level);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Adding or moving a field on
     * only one side shifts every later read and corrupts the rebuilt object.
     */
    private PatientInfo(Parcel in) {
        uid = in.readInt();
        yyid = in.readString();
        name = in.readString();
        avatar_url = in.readString();
        gender = in.readString();
        easemob_account = in.readString();
        // readInt's result is autoboxed into the Integer field, and a negative value is then
        // replaced by null to undo the -1 sentinel.
        height = in.readInt();
        if (height < 0) {
            height = null;
        }
        weight = in.readDouble();
        if (weight < 0) {
            weight = null;
        }
        comment = in.readString();
        bingcheng = in.readInt();
        if (bingcheng < 0) {
            bingcheng = null;
        }
        level = in.readInt();
        // age is read before disease because that is its slot in writeToParcel. Its null check
        // comes after the list read but only touches age.
        age = in.readInt();
        disease = in.readArrayList(String.class.getClassLoader());
        if (age < 0) {
            age = null;
        }
        updated_at = in.readLong();
        checked = in.readByte() != 0; // true if byte != 0
        status_types = in.readString();
        doctor_id = in.readInt();
        // Each list is read with the class loader of its element type, so that elements written as
        // that type can be resolved.
        tags_list = in.readArrayList(TagsInfo.class.getClassLoader());
        monitors = in.readArrayList(String.class.getClassLoader());
        devices = in.readArrayList(String.class.getClassLoader());
        sources = in.readArrayList(OnlinePatientAttributeInfo.class.getClassLoader());
        service_level = in.readString();
    }
}
