/*
 * Loads the schedule screen's lists and hands each reply's data array to the caller as JSON text,
 * leaving conversion to the caller. Each load builds its own anonymous HttpTask. Its onEnd calls
 * success only when the reply's success field is 0, and its onError only shows a network-error
 * toast for code 101, so call.error is never used. Three loads go through executeGet with fixed
 * settings. loadLeftPatient and loadLeftPhoneTop build their own HttpSetting so that a
 * radio-button refresh can add the cache-only mode. The two right-side loads derive their function
 * id from the entry the caller selected in the left list.
 */
package com.garlalin.doctor.fragment.faceserver.impl;

import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;
import com.garlalin.doctor.bean.RefreshType;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.BaseReq;
import com.garlalin.doctor.fragment.faceserver.ReqFactory;
import com.garlalin.doctor.fragment.faceserver.ScheduleFragmentServer;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class ScheduleFragmentServerImpl extends ScheduleFragmentServer{
    /**
     * Every HttpTask is built on this activity, and its toasts use this activity's current
     * activity.
     */
    private ActivityHandlerInterface activity;
    /**
     * Static, so every caller of getInstance with the same activity shares one instance.
     */
    private static ScheduleFragmentServerImpl sch;
    public ScheduleFragmentServerImpl(ActivityHandlerInterface activity) {
        this.activity=activity;
    }

    /**
     * ScheduleFragment 单例的实现
     * @param activity  获取HttpTask参数
     * @return
     */
    public static ScheduleFragmentServerImpl getInstance(ActivityHandlerInterface activity){
        // The instance is rebuilt whenever a different activity is passed in.
        if(sch==null || sch.activity!=activity){
            // ReqFactory matches ScheduleFragmentServer.class and returns a new object of this
            // class, so the cast holds.
            sch=(ScheduleFragmentServerImpl) ReqFactory.buildInterFace(activity,ScheduleFragmentServer.class);
        }
        return sch;
    }
    @Override
    public void loadLeftPhone(String functionId,final BaseCall<String> call) {
        HttpTask task =new HttpTask(activity ) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null){
                        int success = json.getIntOrNull("success");
                        String msg = json.getStringOrNull("message");
                        // For a success value other than 0, or a null result or body, no callback
                        // is invoked and the caller gets no answer.
                        if (success == 0) {
                            JSONArrayPoxy arr = json.getJSONArrayOrNull("data");
                            call.success(arr.toString());
                        }
                    }
                }

            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    // The toast uses the current activity that the stored activity reports at the
                    // moment the error arrives.
                    Toast.makeText(ScheduleFragmentServerImpl.this.activity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        // Requests the fixed call_time_slots function through executeGet, so no cache mode is
        // applied.
        executeGet(task,"call_time_slots");
    }

    @Override
    public void loadLeftPatient(RefreshType refresh,final BaseCall<String> call) {
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null) {
                        // The try block covers both reading the reply and running call.success, so
                        // an exception from either is caught.
                        try {
                            int success = json.getIntOrNull("success");
                            String message = json.getStringOrNull("message");
                            if (success == 0) {
                                // 返回后封装的是字符串 剩下的转换逻辑由具体的activity实现
                                JSONArrayPoxy jsonData = json.getJSONArrayOrNull("data");
                                call.success(jsonData.toString());
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(ScheduleFragmentServerImpl.this.activity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        // Unlike the executeGet loads, this method sets up its own HttpSetting so the cache mode
        // can be chosen per call.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // time_slots is requested here, whereas loadLeftPhone uses call_time_slots.
        httpSetting.setFunctionId("time_slots");
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        // A radio-button refresh sets CACHE_MODE_ONLY_CACHE; other refresh types fetch without it.
        if (RefreshType.redioButton.equals(refresh)) {
            httpSetting.setCacheMode(ConstHttpProp.CACHE_MODE_ONLY_CACHE);
        }
        httpTask.executes(httpSetting);
    }

    @Override
    public void loadLeftPhoneTop(RefreshType refresh ,final BaseCall<String> call) {
        HttpTask httpTask= new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null) {
                        // Same reply handling as loadLeftPatient, but without the try block, so an
                        // exception thrown in onEnd is not caught here.
                        int success = json.getIntOrNull("success");
                        String msg = json.getStringOrNull("message");
                        if (success == 0) {
                            // 返回后封装的是字符串 剩下的转换逻辑由具体的activity实现
                            JSONArrayPoxy jsonData = json.getJSONArrayOrNull("data");
                            call.success(jsonData.toString());
                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(ScheduleFragmentServerImpl.this.activity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // call_orders is fetched with the same cache rule as loadLeftPatient: cache-only for a
        // radio-button refresh, and no cache mode set otherwise.
        httpSetting.setFunctionId("call_orders");
        if (RefreshType.redioButton.equals(refresh)){
            httpSetting.setCacheMode(ConstHttpProp.CACHE_MODE_ONLY_CACHE);
        }
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void loadRightPhone(reqPrasms req, final BaseCall<String> call) {
        HttpTask task =new HttpTask(activity) {
            @Override
            public void onStart() {

            }
            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null){
                        int success = json.getIntOrNull("success");
                        String msg = json.getStringOrNull("message");
                        if (success == 0) {
                            JSONArrayPoxy arr = json.getJSONArrayOrNull("data");
                            call.success(arr.toString());
                        }
                    }
                }
            }
            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(ScheduleFragmentServerImpl.this.activity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        // The selected entry is leftListInformation.get(position), and its id becomes the
        // ConstFuncId.getCall argument. For example, ids [5, 9, 14] with position 2 give "14". The
        // list must be non-null and position must lie within 0 to size - 1, or the lookup throws
        // before any request starts.
        executeGet(task, ConstFuncId.getCall(String.valueOf(req.getLeftListInformation().get(req.getPosition()).getId())));
    }

    @Override
    public void loadRightPatient(reqPrasms req,final BaseCall<String> call) {

        HttpTask task =new HttpTask(activity) {
            @Override
            public void onStart() {

            }
            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null){
                        int success = json.getIntOrNull("success");
                        String msg = json.getStringOrNull("message");
                        if (success == 0) {
                            JSONArrayPoxy arr = json.getJSONArrayOrNull("data");
                            call.success(arr.toString());
                        }
                    }
                }
            }
            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(ScheduleFragmentServerImpl.this.activity.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {

            }
        };
        // Picks the selected entry the same way as loadRightPhone but passes its id to
        // ConstFuncId.getBookings. The list is read when this method runs, so later changes to it
        // do not affect the request.
        executeGet(task, ConstFuncId.getBookings(String.valueOf(req.getLeftListInformation().get(req.getPosition()).getId())));
    }

    /**
     * Shared setup: progress bar on, no cache mode set, fixed base URL and TYPE_JSON.
     */
    private void executeGet(HttpTask httpTask,String functionId){
        // Used by loadLeftPhone, loadRightPhone and loadRightPatient. Each call gets a new
        // HttpSetting, so settings never carry over between requests.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId(functionId);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Carries the left list and the index chosen in it for the two right-side loads. The
     * no-argument constructor leaves the list null and position 0.
     */
    public static class reqPrasms extends BaseReq{

        /**
         * Public as well as exposed by accessors, so callers may set it either way.
         */
        public List<AppointmentTimeSlotInfo> leftListInformation;
        /**
         * Index into leftListInformation. Both right-side loads read it with get, so it must be in
         * range.
         */
        public int position;

        public reqPrasms() {

        }
        public List<AppointmentTimeSlotInfo> getLeftListInformation() {
            return leftListInformation;
        }

        public void setLeftListInformation(List<AppointmentTimeSlotInfo> leftListInformation) {
            this.leftListInformation = leftListInformation;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
