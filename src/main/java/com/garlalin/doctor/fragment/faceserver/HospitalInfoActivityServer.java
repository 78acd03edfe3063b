/*
 * Abstract request for a paged list of hospital names, returned as strings.
 */
package com.garlalin.doctor.fragment.faceserver;

import com.garlalin.doctor.fragment.faceserver.impl.HospitalInfoActivityServerImpl;

import java.util.List;

public abstract class HospitalInfoActivityServer {
    public abstract void getHospital(HospitalInfoActivityServerImpl.HospitalReq req, BaseCall<List<String>> call);
}
