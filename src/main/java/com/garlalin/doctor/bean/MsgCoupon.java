package com.garlalin.doctor.bean;

/**
 * The "coupon" part of a message's ExtMsgInfo. No screen in this app reads its fields.
 */
public class MsgCoupon {
}
