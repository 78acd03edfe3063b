/*
 * Abstract sender of a crash-report JSON string, with the outcome reported through BaseCall.
 */
package com.garlalin.doctor.fragment.faceserver;

/**
 * 崩溃日志上报的抽象父类
 * 执行上报操作的方法sendCrash()
 */
public abstract class CrashHandlerServer {

    public abstract void sendCrash(String json, BaseCall<String>call);
}
