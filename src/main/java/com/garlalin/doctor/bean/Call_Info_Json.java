/*
 * Wraps a single CallInfomation in the field call_information, with one getter and one setter.
 */
package com.garlalin.doctor.bean;

public class Call_Info_Json {

    private CallInfomation call_information;

    public CallInfomation getCall_information() {
        return call_information;
    }

    public void setCall_information(CallInfomation call_information) {
        this.call_information = call_information;
    }
}
