/*
 * Abstract requests that each take an integer id and report a string result through BaseCall.
 */
package com.garlalin.doctor.fragment.faceserver;

public abstract class TelephoneBookingDetailsActivityServer {
    public abstract void getPhoneDetails(int id,BaseCall<String> call);
    public abstract void setConfirmedCall(int id,BaseCall<String> call);
    public abstract void setTollCall(int id,BaseCall<String> call);
}
