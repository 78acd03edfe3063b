package com.garlalin.doctor.bean;

/**
 * The "system_message" part of a message's ExtMsgInfo. No screen in this app reads its fields.
 */
public class CooperationSysMsg {
}
