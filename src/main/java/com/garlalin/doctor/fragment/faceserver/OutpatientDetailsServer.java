/*
 * Abstract request that sends an action for one appointment and returns the server message.
 */
package com.garlalin.doctor.fragment.faceserver;

import com.garlalin.doctor.fragment.faceserver.impl.OutpatientDetailsServerImpl;

public abstract class OutpatientDetailsServer {
    public abstract void setOutpatient(OutpatientDetailsServerImpl.OutpatientDetailsReq req, BaseCall<String> call);
}
