/*
 * Describes one monitoring device, its image address, serial number, name, type, number, unit and
 * bound state, together with a last_record value of type BloodPressureInfo; every member is a
 * plain getter or setter with no checks.
 */
package com.garlalin.doctor.bean;

/**血压检测信息
 */
public class BloodPressureMonitorInfo {

    private String device_img_url; // 设备图片地址

    private String device_sn; // 设备序列号

    private String device_name; // 设备名称

    private String monitor_type; // 设备型号

    /**
     * An int, so a number that was never set reads as 0 rather than null.
     */
    private int monitor_id; // 设备编号

    private String unit; // 设备单位

    /**
     * Defaults to false, so a device whose bound state was never set reads as not bound.
     */
    private boolean device_binded; // 该设备是否已经绑定

    /**
     * Stored by reference and null until set, so a device with no record returns null from
     * getLast_record.
     */
    private BloodPressureInfo last_record;


    public int getMonitor_id() {
        return monitor_id;
    }

    public void setMonitor_id(int monitor_id) {
        this.monitor_id = monitor_id;
    }

    public String getMonitor_type() {
        return monitor_type;
    }

    public void setMonitor_type(String monitor_type) {
        this.monitor_type = monitor_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getDevice_img_url() {
        return device_img_url;
    }

    public void setDevice_img_url(String device_img_url) {
        this.device_img_url = device_img_url;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isDevice_binded() {
        return device_binded;
    }

    public void setDevice_binded(boolean device_binded) {
        this.device_binded = device_binded;
    }

    public BloodPressureInfo getLast_record() {
        return last_record;
    }

    public void setLast_record(BloodPressureInfo last_record) {
        this.last_record = last_record;
    }
}
