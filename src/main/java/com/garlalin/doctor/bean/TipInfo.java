/*
 * Holds three tab tip flags, a new-version flag, a clinic message count and a user name as a plain
 * mutable bean with no logic or validation. The booleans start false, the count starts at 0 and
 * the name starts null, so a field that is never set keeps those defaults.
 */
package com.garlalin.doctor.bean;

public class TipInfo {

    private boolean second_tab_tip;
    private boolean three_tab_tip;
    private boolean four_tab_tip;
    private boolean new_version;
    /**
     * Stored as given; nothing here clamps a negative or oversized count.
     */
    private int clinic_new_msg_num;
    private String user_name;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public boolean isSecond_tab_tip() {
        return second_tab_tip;
    }

    public void setSecond_tab_tip(boolean second_tab_tip) {
        this.second_tab_tip = second_tab_tip;
    }

    public boolean isThree_tab_tip() {
        return three_tab_tip;
    }

    public void setThree_tab_tip(boolean three_tab_tip) {
        this.three_tab_tip = three_tab_tip;
    }

    public boolean isFour_tab_tip() {
        return four_tab_tip;
    }

    public void setFour_tab_tip(boolean four_tab_tip) {
        this.four_tab_tip = four_tab_tip;
    }

    public int getClinic_new_msg_num() {
        return clinic_new_msg_num;
    }

    public void setClinic_new_msg_num(int clinic_new_msg_num) {
        this.clinic_new_msg_num = clinic_new_msg_num;
    }

    public boolean isNew_version() {
        return new_version;
    }

    public void setNew_version(boolean new_version) {
        this.new_version = new_version;
    }
}
