/*
 * Maps each of five abstract server classes to a new implementation bound to the given activity.
 * The impl getInstance methods call this to create their cached instances.
 */
package com.garlalin.doctor.fragment.faceserver;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.fragment.faceserver.impl.CrashHandlerServerImpl;
import com.garlalin.doctor.fragment.faceserver.impl.HospitalInfoActivityServerImpl;
import com.garlalin.doctor.fragment.faceserver.impl.OutpatientDetailsServerImpl;
import com.garlalin.doctor.fragment.faceserver.impl.ScheduleFragmentServerImpl;
import com.garlalin.doctor.fragment.faceserver.impl.TelephoneBookingDetailsActivityServerImpl;

public class ReqFactory {
    /**
     * 通过制定的泛型 来获取具体的请求实现子类
     * @param target  当前Activity的主接口 通过此接口 拿到HttpTask
     * @param clazz  实现车类的泛型
     * @param <T>   请求接口的抽象父类
     * @return
     *         情况1： return null  请求基础接口的泛型超出已实现的类
     *         情况2： return 基础请求的实现类
     */
    public static <T> T buildInterFace(ActivityHandlerInterface target , Class<T> clazz){
        // Classes are compared by identity, so an implementation class or any unlisted class falls
        // through to null. Each match creates a new object, and the unchecked cast holds because
        // each branch returns a subclass of the class it matched.
        if(clazz==ScheduleFragmentServer.class){
            return (T) new ScheduleFragmentServerImpl(target);
        }
        if(clazz==TelephoneBookingDetailsActivityServer.class){
            return (T) new TelephoneBookingDetailsActivityServerImpl(target);
        }
        if(clazz==OutpatientDetailsServer.class){
            return (T) new OutpatientDetailsServerImpl(target);
        }
        if(clazz==HospitalInfoActivityServer.class){
            return (T) new HospitalInfoActivityServerImpl(target);
        }
        if(clazz==CrashHandlerServer.class){
            return (T) new CrashHandlerServerImpl(target);
        }
        return null;
    }
}
