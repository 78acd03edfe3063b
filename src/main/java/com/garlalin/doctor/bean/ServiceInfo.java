/*
 * Holds one service record: patient name and thumbnail, service name and record, bonus amount and
 * tip as strings, plus a long created_at. The created_at getter returns formatted text through
 * DateUtil instead of the stored number.
 */
package com.garlalin.doctor.bean;

import com.garlalin.doctor.tool.DateUtil;

public class ServiceInfo {

    private String patient_name;
    private String patient_thumburl;
    private String service_name;
    private String service_record;
    private String bonus_amount;
    private String tip;
    private long created_at;

    public String getPatient_name() {
        return patient_name;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public String getPatient_thumburl() {
        return patient_thumburl;
    }

    public void setPatient_thumburl(String patient_thumburl) {
        this.patient_thumburl = patient_thumburl;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getService_record() {
        return service_record;
    }

    public void setService_record(String service_record) {
        this.service_record = service_record;
    }

    public String getBonus_amount() {
        return bonus_amount;
    }

    public void setBonus_amount(String bonus_amount) {
        this.bonus_amount = bonus_amount;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * Returns text, not the long that the setter takes. The number is converted to its decimal
     * string, so 1500 becomes "1500", and passed to DateUtil.stamp2Time, whose result is returned.
     * An unset field is 0 and goes through the same path.
     */
    public String getCreated_at() {
        return DateUtil.stamp2Time(String.valueOf(created_at));
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }
}
