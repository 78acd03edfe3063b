/*
 * Fetches one page of hospitals for a city and hands their names, in server order, to a
 * BaseCall<List<String>>. getInstance caches one instance per activity and builds it through
 * ReqFactory. getHospital builds an HttpTask whose onEnd parses the JSON reply and whose onError
 * forwards only error code 101. The HospitalReq fields decide the progress bar, the page and the
 * city used in the function id.
 */
package com.garlalin.doctor.fragment.faceserver.impl;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.BaseReq;
import com.garlalin.doctor.fragment.faceserver.HospitalInfoActivityServer;
import com.garlalin.doctor.fragment.faceserver.ReqFactory;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalInfoActivityServerImpl extends HospitalInfoActivityServer {
    /**
     * Passed to every HttpTask this object creates.
     */
    private ActivityHandlerInterface activity;

    public HospitalInfoActivityServerImpl(ActivityHandlerInterface activity) {
        this.activity = activity;
    }

    /**
     * Shared by all getInstance callers; replacing it leaves earlier holders with the previous
     * instance.
     */
    private static HospitalInfoActivityServerImpl hos;
    /**
     * Lazy singleton, rebuilt whenever a different activity is passed in.
     */
    public static HospitalInfoActivityServerImpl getInstance(ActivityHandlerInterface activity){
        if(hos==null || hos.activity!=activity){
            // ReqFactory matches HospitalInfoActivityServer.class and returns a new object of this
            // class, so the cast holds.
            hos= (HospitalInfoActivityServerImpl) ReqFactory.buildInterFace(activity, HospitalInfoActivityServer.class);
        }
        return hos;
    }

    @Override
    public void getHospital(HospitalReq req,final BaseCall<List<String>> call) {
        // The task is bound to the activity this instance was built with.
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    if (json != null) {
                        int success = json.getIntOrNull("success");
                        String
                                message = json.getStringOrNull("message");
                        // A success value of 0 means the request worked. For any other value, or a
                        // null result or body, neither callback runs.
                        if (success == 0) {
                            JSONArrayPoxy data = json.getJSONArrayOrNull("data");
                            List<String> list = new ArrayList<>();
                            JSONArray array;
                            try {
                                // A missing data array yields an empty list, so success still
                                // fires with no names. Otherwise the proxy's text is reparsed into
                                // an org.json JSONArray.
                                array = data == null ? new JSONArray() : new JSONArray(data.toString());
                                // Names are collected in server order; a missing name or id throws
                                // JSONException, which is logged and passed to call.error.
                                for(int i=0;i<array.length();i++){
                                    JSONObject object = (JSONObject) array.get(i);
                                    String name = object.getString("name");
                                    int id = object.getInt("id");
                                    list.add(name);
                                }
                                // Called once, and only after every element has been read.
                                call.success(list);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                call.error(e.getMessage());
                            }

                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 reaches call.error; other errors end without a callback.
                if (101 == httpError.getErrorCode()) {
                    call.error(httpError.getMessage());
                }
            }

            @Override
            public void onProgress(int completeCount, int totalCount) {
            }
        };
        // fresh selects whether the task shows its progress bar.
        if(req.isFresh()){
            httpTask.setShow_progressbar(true);
        }else {
            httpTask.setShow_progressbar(false);
        }

        HttpSetting httpSetting=new HttpSetting();
        // The city name and page number are turned into the function id by
        // ConstFuncId.getHospital.
        httpSetting.setFunctionId(ConstFuncId.getHospital(req.getCityName(),req.getPage()));
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);

        httpTask.executes(httpSetting);
    }


    /**
     * Request fields default to fresh false, page 0 and a null city name until set.
     */
    public static class HospitalReq extends  BaseReq{
        /**
         * 是否显示等待
         */
        private boolean fresh;
        /**
         * 页码
         */
        private int page;
        /**
         * 输入的cityName
         */
        private String cityName;

        public boolean isFresh() {
            return fresh;
        }

        public void setFresh(boolean fresh) {
            this.fresh = fresh;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }
    }
}
