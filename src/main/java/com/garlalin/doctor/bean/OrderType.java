package com.garlalin.doctor.bean;

/**
 * Order events: new and cancelled consultations and bookings.
 */
public enum OrderType {
    NEW_CALL_ORDER, //咨询医生
    CANCEL_CALL_ORDER,  //取消咨询
    NEW_BOOKING,  //预约
    CANCEL_BOOKING  //取消预约
}
