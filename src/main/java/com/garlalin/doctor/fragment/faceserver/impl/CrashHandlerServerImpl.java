/*
 * Each sendCrash call builds a new HttpTask and maps its callbacks onto the given BaseCall, so
 * exactly one of success or error is called per report. The ActivityHandlerInterface from the
 * constructor goes into the task, which HttpTask uses for the current activity. onStart and
 * onProgress are left empty.
 */
package com.garlalin.doctor.fragment.faceserver.impl;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.CrashHandlerServer;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

/**
 * Crash reports posted with HttpTask to crash_handler; the outcome reaches the caller through
 * BaseCall: the server's message on success 0, else the message or the error.
 */
public class CrashHandlerServerImpl extends CrashHandlerServer {
    private ActivityHandlerInterface activity;

    public CrashHandlerServerImpl(ActivityHandlerInterface activity) {
        this.activity = activity;
    }

    @Override
    public void sendCrash(String json, final BaseCall<String> call) {
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // When the body held no JSON, or there is no result, the caller gets error with a
                // null message.
                JSONObjectProxy result = httpResult == null ? null : httpResult.getJsonObject();
                if (result == null) {
                    call.error(null);
                } else if (Integer.valueOf(0).equals(result.getIntOrNull("success"))) {
                    call.success(result.getStringOrNull("message"));
                } else {
                    call.error(result.getStringOrNull("message"));
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // httpError is guarded against null; the message comes from HttpError, which
                // stores "" in place of null.
                call.error(httpError == null ? null : httpError.getMessage());
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {
            }
        };
        // No progress modal is shown for this background report.
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId(ConstFuncId.crash_handler);
        // HttpTask appends the functionId to this base and passes the result through
        // HttpSetting.toServerUrl, so a "server_url" preference replaces its scheme and host.
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        // 2 is POST in HttpSetting, with the json string as the UTF-8 body.
        httpSetting.setHttp_type(2);
        httpSetting.setJsonParams(json);
        httpTask.executes(httpSetting);
    }
}
