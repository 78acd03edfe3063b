/*
 * Abstract set of five schedule loads, each delivering the server's data array as JSON text to a
 * BaseCall<String>.
 */
package com.garlalin.doctor.fragment.faceserver;

import com.garlalin.doctor.bean.RefreshType;
import com.garlalin.doctor.fragment.faceserver.impl.ScheduleFragmentServerImpl;

public abstract class ScheduleFragmentServer {
    public abstract void loadLeftPhone(String functionId,BaseCall<String> call);
    /**
     * RefreshType.redioButton turns on CACHE_MODE_ONLY_CACHE in the implementation; other values fetch
     * without it.
     */
    public abstract void loadLeftPatient(RefreshType refresh, BaseCall<String> call);
    /**
     * Both right-side loads take the left-hand list plus a selected index and fetch details for
     * that entry.
     */
    public abstract void loadRightPhone(ScheduleFragmentServerImpl.reqPrasms req, BaseCall<String> call);
    public abstract void loadRightPatient(ScheduleFragmentServerImpl.reqPrasms req, BaseCall<String> call);
    public abstract void loadLeftPhoneTop(RefreshType refresh, BaseCall<String> call);
}
