/*
 * Holds a doctor's profile, prices, counts, contact entries and service status as plain fields
 * with getters and setters. Several getters normalise on read: the memo, its change log, the
 * description and both prices turn null into an empty string, the patient count is never reported
 * below zero, and the contact list is created on first access. The setters store what they are
 * given unchanged.
 */
package com.garlalin.doctor.bean;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetail {

    private int id;
    private String name;
    private String role;
    private String hospital;
    private String department;
    private String level;
    private String level_enum;
    private String name_py;
    private String avatar_url;
    private String ci_memo;
    private String description;
    private int likes_count;
    private String im_price;
    private String phone_price;
    private int patient_count;//病历数量
    private String highlight;//高光
    private String ci_memo_change_log;
    private boolean has_bookings;//是否预约
    private ArrayList<CallInfomation> call_informations;
    private boolean friend;//是否好友
    private String project_url;//项目链接

    public String getProject_url() {
        return project_url;
    }

    public void setProject_url(String project_url) {
        this.project_url = project_url;
    }

    /**
     * The services list has no null guard, unlike getCall_informations, so its getter can return
     * null.
     */
    private List<ServicesProjectInfo> services_status;

    public List<ServicesProjectInfo> getServices_status() {
        return services_status;
    }

    public void setServices_status(List<ServicesProjectInfo> services_status) {
        this.services_status = services_status;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public ArrayList<CallInfomation> getCall_informations() {
        // Creates and stores an empty list on the first call so callers can iterate or add without
        // a null check; the returned list is the field itself, so additions made through it
        // persist.
        if (call_informations == null) {
            call_informations = new ArrayList<>();
        }
        return call_informations;
    }

    public void setCall_informations(ArrayList<CallInfomation> call_informations) {
        // Passing null resets the list; the next getCall_informations call replaces it with a new
        // empty list.
        this.call_informations = call_informations;
    }

    public boolean isHas_bookings() {
        return has_bookings;
    }

    public void setHas_bookings(boolean has_bookings) {
        this.has_bookings = has_bookings;
    }

    public String getCi_memo_change_log() {
        // Null becomes "", so callers can treat an unset change log as blank text.
        return ci_memo_change_log == null ? "" : ci_memo_change_log;
    }

    private String speciality;

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public void setCi_memo_change_log(String ci_memo_change_log) {
        this.ci_memo_change_log = ci_memo_change_log;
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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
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

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getCi_memo() {
        return ci_memo == null ? "" : ci_memo;
    }

    public void setCi_memo(String ci_memo) {
        this.ci_memo = ci_memo;
    }

    public String getDescription() {
        // Null becomes an empty string, so callers can call String methods on the result without a
        // null check.
        return description == null ? "" : description;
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

    public String getIm_price() {
        // Prices are kept as strings here, and a null price reads as "" rather than as zero.
        return im_price == null ? "" : im_price;
    }

    public String getName_py() {
        return name_py;
    }

    public void setName_py(String name_py) {
        this.name_py = name_py;
    }

    public void setIm_price(String im_price) {
        this.im_price = im_price;
    }

    public String getPhone_price() {
        // Like the IM price, null reads as "", so an unset price and an empty one look the same to
        // callers.
        return phone_price == null ? "" : phone_price;
    }

    public void setPhone_price(String phone_price) {
        this.phone_price = phone_price;
    }

    private String easemob_account;

    public int getPatient_count() {
        // Negative stored values read as zero, so -3 returns 0. The setter accepts negatives, so
        // the field itself may still hold them.
        return patient_count < 0 ? 0 : patient_count;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setPatient_count(int patient_count) {
        this.patient_count = patient_count;
    }

    public String getEasemob_account() {
        return easemob_account;
    }

    public void setEasemob_account(String easemob_account) {
        this.easemob_account = easemob_account;
    }
}
