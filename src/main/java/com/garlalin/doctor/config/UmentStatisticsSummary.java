/*
 * Wraps Umeng MobclickAgent calls so screens report page views and session time in matching start
 * and end pairs. An activity calls activityStart and activityEnd, which send its simple class name
 * as the page along with the resume or pause event. A fragment host uses fragmentActivityStart and
 * fragmentActivityEnd for the session only, and each fragment reports its own page through
 * fragmentStart and fragmentEnd.
 */
package com.garlalin.doctor.config;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 前端友盟统计api管理统一管理类
 */
public class UmentStatisticsSummary {

        public static interface UmentStatisticsListener
        {
                public void startStatistics();
                public void endStatistics();
        }

    public static void setOpenActivityDurationTrack(){
        MobclickAgent.openActivityDurationTrack(false);
    }

    public static void activityStart(Context context,Class<?> activity){
        MobclickAgent.onPageStart(activity.getSimpleName());
        MobclickAgent.onResume(context);
    }

    public static void activityEnd(Context context,Class<?> activity){
        MobclickAgent.onPageEnd(activity.getSimpleName());
        MobclickAgent.onPause(context);
    }

    public static void fragmentActivityStart(Context context){
        MobclickAgent.onResume(context);
    }

    public static void fragmentActivityEnd(Context context){
        MobclickAgent.onPause(context);
    }

    public static void fragmentStart(Class<?> fragment){
        MobclickAgent.onPageStart(fragment.getSimpleName());
    }

    public static void fragmentEnd(Class<?> fragment){
        MobclickAgent.onPageEnd(fragment.getSimpleName());
    }


}
