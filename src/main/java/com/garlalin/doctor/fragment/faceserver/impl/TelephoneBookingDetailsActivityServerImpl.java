/*
 * Sends three requests about a telephone consultation order and hands each reply to a BaseCall.
 * Each public method builds an anonymous HttpTask bound to the held activity and passes it to
 * postHttpSetting or getHttpSetting. Those helpers set the function id, the JSON type and the
 * endpoint, then start the task with a progress bar. The task's onEnd reads the reply's success
 * and data fields, and its onError shows a toast on the current activity. getInstance keeps one
 * shared instance tied to the most recent activity.
 */
package com.garlalin.doctor.fragment.faceserver.impl;

import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.ReqFactory;
import com.garlalin.doctor.fragment.faceserver.TelephoneBookingDetailsActivityServer;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;

public class TelephoneBookingDetailsActivityServerImpl extends TelephoneBookingDetailsActivityServer{

    /**
     * Shared instance returned by getInstance; it is replaced whenever a different activity
     * arrives.
     */
    private  static TelephoneBookingDetailsActivityServerImpl tel;
    /**
     * Activity given to every HttpTask; through getCurrentActivity it is also the toast context on
     * network errors.
     */
    private ActivityHandlerInterface activity;

    public  TelephoneBookingDetailsActivityServerImpl(ActivityHandlerInterface activity){
        this.activity=activity;
    }

    /**
     * Caches one instance for the process and rebuilds it whenever a different activity is
     * passed, so the object stays bound to the latest activity.
     */
    public static TelephoneBookingDetailsActivityServerImpl getInstance(ActivityHandlerInterface activity){
        // The test compares references, so a different activity object always causes a rebuild;
        // the cast requires ReqFactory.buildInterFace to return this implementation for the server
        // class.
        if (tel==null || tel.activity!=activity){
            tel=(TelephoneBookingDetailsActivityServerImpl) ReqFactory.buildInterFace(activity,TelephoneBookingDetailsActivityServer.class);
        }
        return tel;
    }


    /**
     * Posts a request for the order id. When success is 0, the reply's data field goes as a string
     * to call.success; any other value sends result.toString() to call.error. A null result, or a
     * result with no JSON object, reaches neither callback.
     */
    @Override
    public void setTollCall(int call_order_id,final BaseCall<String> call) {
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    String message = json.getStringOrNull("message");
                    int success = json.getIntOrNull("success");
                    try {
                        json.getString("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (success == 0) {   //成功
                        try {
                            // If getString throws, the stack trace is printed and no callback runs
                            // for this reply.
                            call.success(json.getString("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // The error text is the whole result's toString, not the message field.
                        call.error(result.toString());
                    }

                }


            }
            @Override
            public void onProgress(int current, int total) {
            }
            @Override
            public void onError(HttpError error) {
                // Only error code 101 is reported, as a short toast; every other error is silent.
                if (error != null && error.getErrorCode() == 101) {
                    //网络错误
                    Toast.makeText(TelephoneBookingDetailsActivityServerImpl.this.activity.getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The order id is passed as a string to ConstFuncId.setToCall, which builds the function
        // id for this request.
        postHttpSetting(httpTask, ConstFuncId.setToCall(String.valueOf(call_order_id)));

    }

    /**
     * Shared by setTollCall and setConfirmedCall; it differs from getHttpSetting only by
     * setHttp_type(2). executes is called last, after every setting is in place.
     */
    private void postHttpSetting(HttpTask httpTask, String functionId) {
        httpTask.setShow_progressbar(true);
        HttpSetting h = new HttpSetting();
        h.setFunctionId(functionId);
        h.setType(ConstHttpProp.TYPE_JSON);
        h.setUrl("https://service.example/dapi/v3/");
        h.setHttp_type(2);
        httpTask.executes(h);
    }


    /**
     * Fetches details for the given id. When success is 0, the data object's string form goes to
     * call.success; other success values and a missing result invoke no callback.
     */
    @Override
    public void getPhoneDetails(int id,final BaseCall<String> call) {
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    if (success == 0) {  //成功
                        JSONObjectProxy data = json.getJSONObjectOrNull("data");
                        call.success(data.toString());
                    }


                }
            }

            @Override
            public void onError(HttpError error) {
                if (error != null && error.getErrorCode() == 101) {
                    //网络错误
                    Toast.makeText(TelephoneBookingDetailsActivityServerImpl.this.activity.getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onProgress(int current, int total) {

            }
        };
        // Sent through getHttpSetting, so this is the only request here that leaves the HTTP type
        // unset.
        getHttpSetting(httpTask, ConstFuncId.getPhoneDetails(String.valueOf(id)));

    }

    private void getHttpSetting(HttpTask httpTask, String functionId) {
        httpTask.setShow_progressbar(true);
        HttpSetting h = new HttpSetting();
        h.setFunctionId(functionId);
        h.setUrl("https://service.example/dapi/v3/");
        h.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(h);
    }


    /**
     * Posts the confirmation for the order id. When success is 0, the data object's string form
     * goes to call.success; any other value sends result.toString() to call.error.
     */
    @Override
    public void setConfirmedCall(int call_order_id,final BaseCall<String> call) {
        HttpTask httpTask = new HttpTask(activity) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                // Logs every completed response before it is checked, including a null result.
                Log.e("TAG","httpResult");
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    String message = json.getStringOrNull("message");
                    int success = json.getIntOrNull("success");

                    if (success == 0) {   //成功
                        JSONObjectProxy data = json.getJSONObjectOrNull("data");
                        call.success(data.toString());
                    }else{
                        call.error(result.toString());
                    }



                }


            }
            @Override
            public void onProgress(int current, int total) {

            }

            @Override
            public void onError(HttpError error) {
                if (error != null && error.getErrorCode() == 101) {
                    //网络错误
                    Toast.makeText(TelephoneBookingDetailsActivityServerImpl.this.activity.getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
                }


            }
        };
        postHttpSetting(httpTask, ConstFuncId.setConfirmedCall(String.valueOf(call_order_id)));

    }
}
