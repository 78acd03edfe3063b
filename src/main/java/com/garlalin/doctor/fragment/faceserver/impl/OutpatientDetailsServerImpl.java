/*
 * Sends an action for one appointment, identified by time slot id and order id, as a JSON body,
 * and reports the server's message on success. getInstance builds the instance once through
 * ReqFactory and keeps it. setOutpatient wires an HttpTask whose onEnd calls success and whose
 * onError shows a toast for error code 101. call.error is not called here, so failures reach the
 * user only as that toast.
 */
package com.garlalin.doctor.fragment.faceserver.impl;

import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.BaseReq;
import com.garlalin.doctor.fragment.faceserver.OutpatientDetailsServer;
import com.garlalin.doctor.fragment.faceserver.ReqFactory;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class OutpatientDetailsServerImpl extends OutpatientDetailsServer {
    private ActivityHandlerInterface currentActivity;

    public OutpatientDetailsServerImpl(ActivityHandlerInterface currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Built on the first getInstance call and then returned for every activity, so it stays bound
     * to the first activity it was given.
     */
    private  static OutpatientDetailsServerImpl out;
    public static OutpatientDetailsServerImpl getInstance( ActivityHandlerInterface activity)
    {
        if (out==null)
        {
            out= (OutpatientDetailsServerImpl) ReqFactory.buildInterFace(activity, OutpatientDetailsServer.class);
        }
        return out;
    }

    @Override
    public void setOutpatient(OutpatientDetailsReq req, final BaseCall<String> call) {
        HttpTask http = new HttpTask(currentActivity) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null) {
                        String msg = json.getStringOrNull("message");
                        int success = json.getIntOrNull("success");

                        // With success 0 the server message is passed on. Any other value, or a
                        // null result or body, invokes no callback.
                        if (success == 0) {

                            call.success(msg);

                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {

                    // The toast is shown on the activity reported by getCurrentActivity of the
                    // activity this instance was built with.
                    Toast.makeText(OutpatientDetailsServerImpl.this.currentActivity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        // Body is {"action": action}; a null action removes the key and sends an empty object.
        JSONObject json=new JSONObject();
        try {
            json.put("action", req.getAction());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress bar is always shown for this request.
        http.setShow_progressbar(true);
        HttpSetting setting = new HttpSetting();
        // Both ids are turned into strings for the function id. For example, time_slot_id 7 and
        // order_id 12 are passed as "7" and "12", and unset ids go as "0".
        setting.setFunctionId( ConstFuncId.setAppointmentStatus(String.valueOf(req.getTime_slot_id()),String.valueOf(req.getOrder_id())));
        setting.setUrl("https://api.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setJsonParams(json.toString());
        setting.setHttp_type(3);
        http.executes(setting);
    }


    /**
     * Holds the appointment ids and the action text; the ints default to 0 and action to null.
     */
    public static class OutpatientDetailsReq extends BaseReq{

        private int time_slot_id;

        private int order_id;
        private String action;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public int getTime_slot_id() {
            return time_slot_id;
        }

        public void setTime_slot_id(int time_slot_id) {
            this.time_slot_id = time_slot_id;
        }

        public int getOrder_id() {
            return order_id;
        }

        public void setOrder_id(int order_id) {
            this.order_id = order_id;
        }
    }
}
