/*
 * Plain holder for one status entry of a patient: the patient id plus a status type and value,
 * both kept as strings.
 */
package com.garlalin.doctor.bean;

public class PatientStatusInfo {

    private int patient_id;
    private String status_type;
    private String status_value;

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    public String getStatus_type() {
        return status_type;
    }

    public void setStatus_type(String status_type) {
        this.status_type = status_type;
    }

    public String getStatus_value() {
        return status_value;
    }

    public void setStatus_value(String status_value) {
        this.status_value = status_value;
    }
}
