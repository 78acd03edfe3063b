/*
 * Lets the doctor view and edit two consultation prices, one for the "im" type and one for the
 * "phone" type. initView fills both fields with a default, then asks the server for the saved
 * prices and overwrites the fields by type key. The title-bar save button checks both fields,
 * parses them as integers and posts them under the same two keys. The screen closes only when the
 * server reports success and returns a data object.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ServicePrice;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePricingActivity extends BaseActivity {
    /**
     * Hold the price text for the "im" and "phone" types. checkInput and save both read them.
     */
    private EditText graphic_consultation_e, telephone_consultation_e;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.service_pricing_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.service_pricing);

        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        initView();
    }

    private void initView() {
        graphic_consultation_e = (EditText) findViewById(R.id.graphic_consultation_e);
        telephone_consultation_e = (EditText) findViewById(R.id.telephone_consultation_e);
        // This default stays on screen if the fetch fails or returns no matching entry.
        String str = "10";
        graphic_consultation_e.setText(str);
        telephone_consultation_e.setText(str);
        // Puts the cursor after the text so typing extends the value.
        graphic_consultation_e.setSelection(str.length());
        telephone_consultation_e.setSelection(str.length());

        loadServicePriceData();
    }

    private void loadServicePriceData() {
        HttpTask task = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int total_length, int current_length) {

            }

            @Override
            public void onError(HttpError error) {
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int code = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    if (code == 0) {
                        JSONArrayPoxy new_data = json.getJSONArrayOrNull("data");
                        if (new_data != null) {
                            Gson gson = new Gson();
                            ArrayList<ServicePrice> list = gson.fromJson(new_data.toString(), new TypeToken<ArrayList<ServicePrice>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                // Entries with any other type are ignored. If a type appears more
                                // than once, the last one wins, because each match overwrites the
                                // field.
                                for (ServicePrice info : list) {
                                    if ("im".equals(info.getType())) {
                                        graphic_consultation_e.setText(info.getPrice() + "");
                                        // After replacing the text, the cursor is moved back to
                                        // its end.
                                        graphic_consultation_e.setSelection(graphic_consultation_e.getText().toString().length());
                                    } else if ("phone".equals(info.getType())) {
                                        telephone_consultation_e.setText(info.getPrice() + "");
                                        telephone_consultation_e.setSelection(telephone_consultation_e.getText().toString().length());
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        };

        // Unlike the save request, no body and no http_type are set, so this call uses whatever
        // HttpSetting defaults to.
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("doctors/price");
        setting.setUrl("https://api.medsvc.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }


    /**
     * Returns true only when both fields hold non-blank text. The graphic field is checked first,
     * so at most one toast appears per call, naming the first empty field.
     */
    private boolean checkInput() {
        boolean isOk = false;
        if (graphic_consultation_e.getText() == null || "".equals(graphic_consultation_e.getText().toString().trim())) {
            Toast.makeText(this, "图文咨询定价不能为空", Toast.LENGTH_SHORT).show();
        } else if (telephone_consultation_e.getText() == null || "".equals(telephone_consultation_e.getText().toString().trim())) {
            Toast.makeText(this, "电话咨询定价不能为空", Toast.LENGTH_SHORT).show();

        } else {
            isOk = true;
        }
        return isOk;
    }

    private void save() {
        if (checkInput()) {
            int im;
            int phone;
            try {
                // Whitespace is trimmed before parsing. Input such as "12.5" or "abc" throws
                // NumberFormatException, which shows a format toast and stops the save before any
                // request is built.
                im = Integer.valueOf(graphic_consultation_e.getText().toString().trim());
                phone = Integer.valueOf(telephone_consultation_e.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(this, "定价格式不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds the body {"im": graphic price, "phone": phone price}, using the same type
            // keys the load response carries.
            JSONObject jsonobject = new JSONObject();
            try {
                jsonobject.put("im", im);
                jsonobject.put("phone", phone);
            } catch (JSONException e) {

            }
            HttpTask task = new HttpTask(getCurrentActivity()) {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int total_length, int current_length) {

                }

                @Override
                public void onError(HttpError error) {
                    // As in the load request, only error code 101 produces a toast.
                    if (error != null && error.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();

                    }

                }

                @Override
                public void onEnd(HttpResult result) {
                    if (result != null && result.getJsonObject() != null) {
                        JSONObjectProxy json = result.getJsonObject();
                        int code = json.getIntOrNull("success");
                        String message = json.getStringOrNull("message");
                        JSONObjectProxy data = json.getJSONObjectOrNull("data");
                        // Success needs both success == 0 and a non-null data object. Otherwise
                        // the server message is shown and the screen stays open for another try.
                        if (code == 0 && data != null) {
                            finish();
                        } else {
                            Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();

                        }

                    }
                }
            };
            HttpSetting setting = new HttpSetting();
            setting.setJsonParams(jsonobject.toString());
            // Same function id as the load request, but this one carries the JSON body and sets
            // http_type to 2.
            setting.setFunctionId("doctors/price");
            setting.setUrl("https://api.medsvc.example/dapi/v3/");

            setting.setType(ConstHttpProp.TYPE_JSON);
            setting.setHttp_type(2);
            task.executes(setting);
        }

    }
}
