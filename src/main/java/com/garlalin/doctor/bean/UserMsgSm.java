/*
 * Holds one entry of a message list: the contact's id, name, chat account, gender and avatar, the
 * last message and its time, the unread count, the failure state, the sender type and two further
 * time values. It is a plain mutable bean with no logic, so each getter returns exactly what was
 * last set; numbers that are never set read 0 and strings read null.
 */
package com.garlalin.doctor.bean;

/**
 * 医护端，用户消息实体类
 */
public class UserMsgSm {

    private int id;
    private String name;
    // 环信账号
    private String easemob_account;
    private String gender;
    //最后一条消息内容
    private String lastmessage;
    private String avatar_url;
    //未读消息
    private int unread;
    //消息状态
    private int fail;
    //最后一条消息的时间
    private long last_time;
    //消息的发送方 医生或者病人
    private String msg_type;
    //咨询结束的剩余时间
    private long will_end_at;
    //积分记录时间
    private long created_at;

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

    public String getEasemob_account() {
        return easemob_account;
    }

    public void setEasemob_account(String easemob_account) {
        this.easemob_account = easemob_account;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLastmessage() {
        return lastmessage;
    }

    public void setLastmessage(String lastmessage) {
        this.lastmessage = lastmessage;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    /**
     * Returned as stored; nothing in this class increments it or resets it when messages are read.
     */
    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * An int code whose values are not interpreted anywhere in this class.
     */
    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    /**
     * All three time fields are raw longs, and their unit is decided by whoever sets them.
     */
    public long getLast_time() {
        return last_time;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public long getWill_end_at() {
        return will_end_at;
    }

    public void setWill_end_at(long will_end_at) {
        this.will_end_at = will_end_at;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
