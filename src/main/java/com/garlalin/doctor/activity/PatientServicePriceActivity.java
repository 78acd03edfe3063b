/*
 * Lets a user view and edit a patient's custom prices for two services, keyed "im" (shown in
 * price_graphic) and "phone" (shown in price_telephone). init wires the title buttons and calls
 * initView, which hooks up the fields and reset buttons and then calls loadServicePriceData to
 * fetch the current prices. Each edit or reset is recorded in submit_graphic or submit_phone, and
 * whether either is non-null drives the Save button and the exit prompt. save posts the pending
 * entries as a "service" array to the same endpoint and closes the screen once the server reports
 * success.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientServicePriceInfo;
import com.garlalin.doctor.bean.PatientServicePriceProductInfo;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PatientServicePriceActivity extends BaseActivity {
    /**
     * Read from the "patient_id" intent extra, or 0 if it is absent; used to build the endpoint
     * for both loading and saving.
     */
    private int patient_id;
    private EditText price_graphic;
    private EditText price_telephone;
    private Button btn_recovery_graphic;
    private Button btn_recovery_telephone;
    /**
     * Server-side product for each service, set by loadServicePriceData and null until that
     * succeeds. A goods_id above 0 means a stored custom price exists, which keeps the matching
     * reset button usable even when the field is empty.
     */
    private PatientServicePriceProductInfo graphicPriceInfo;
    private PatientServicePriceProductInfo phonePriceInfo;

    /**
     * Pending change per service, where null means nothing to send. Action null with a parsed
     * price sets that price; action "delete" with the loaded custom price removes it. Any non-null
     * entry enables Save and makes back ask before leaving.
     */
    private PatientServicePriceInfo submit_graphic;
    private PatientServicePriceInfo submit_phone;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.patient_service_price_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onKeyDown: ask about saving only when a change is pending.
                if (submit_graphic != null || submit_phone != null) {
                    showConfirmDialog();
                } else {
                    finish();
                }
            }
        });
        setTitleText(R.string.service_price);
        setTitleBtnRight(R.string.save, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
        initView();
    }

    private void initView() {
        price_graphic = (EditText) findViewById(R.id.price_graphic);
        price_telephone = (EditText) findViewById(R.id.price_telephone);
        btn_recovery_graphic = (Button) findViewById(R.id.btn_recovery_graphic);
        btn_recovery_telephone = (Button) findViewById(R.id.btn_recovery_telephone);
        btn_recovery_graphic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Clearing the field first fires the price_graphic watcher, which nulls
                // submit_graphic for the empty text. The delete entry built below is created after
                // that, so it survives; with the order swapped, the watcher would wipe it.
                price_graphic.setText("");
                // Without loaded server data there is nothing to delete, so the click only empties
                // the field.
                if (graphicPriceInfo == null) {
                    return;
                }
                if (submit_graphic == null) {
                    submit_graphic = new PatientServicePriceInfo();
                }
                submit_graphic.setType("im");
                // The delete entry carries the stored custom price, not whatever was typed.
                submit_graphic.setPrice(graphicPriceInfo.getCustom_price());
                submit_graphic.setAction("delete");
                // submit_graphic and graphicPriceInfo are both non-null here. Save therefore turns
                // on when the graphic product exists on the server (goods_id > 0), or when a phone
                // change is pending for an existing phone product.
                if ((submit_graphic != null && graphicPriceInfo != null && graphicPriceInfo.getGoods_id() > 0)
                    || (submit_phone != null && phonePriceInfo != null && phonePriceInfo.getGoods_id() > 0)) {
                setRightEnable(true);
                } else {
                    setRightEnable(false);
                }
                // Stays disabled until new input in the field or a reload enables it again.
                btn_recovery_graphic.setEnabled(false);
            }
        });
        btn_recovery_telephone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                price_telephone.setText("");
                if (phonePriceInfo == null) {
                    return;
                }
                if (submit_phone == null) {
                    submit_phone = new PatientServicePriceInfo();
                }
                submit_phone.setType("phone");
                submit_phone.setPrice(phonePriceInfo.getCustom_price());
                submit_phone.setAction("delete");
                if (submit_graphic != null || submit_phone != null) {
                    setRightEnable(true);
                } else {
                    setRightEnable(false);
                }
                btn_recovery_telephone.setEnabled(false);
            }
        });
        price_graphic.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are read because the branch below depends on their combined state;
                // only the graphic entry is rebuilt here.
                String price_graphic_text = price_graphic.getText().toString();
                String price_telephone_text = price_telephone.getText().toString();
                if ((price_graphic_text != null && price_graphic_text.trim().length() > 0)
                    || (price_telephone_text != null && price_telephone_text.trim().length() > 0)) {
                    if (price_graphic_text != null && price_graphic_text.trim().length() > 0) {

                        btn_recovery_graphic.setEnabled(true);

                        // Any non-blank text becomes a pending set-price change. Resetting the
                        // action to null turns an earlier "delete" from the reset button into a
                        // normal update.
                        if (submit_graphic == null) {
                            submit_graphic = new PatientServicePriceInfo();
                        }
                        submit_graphic.setType("im");
                        submit_graphic.setAction(null);
                        // Text that is not a whole int throws, and the pending entry is dropped
                        // instead of sending a bad price. Examples are "12.5", or "3000000000",
                        // which is above Integer.MAX_VALUE.
                        try {
                            int price = Integer.valueOf(price_graphic_text.trim());
                            submit_graphic.setPrice(price);
                        } catch (NumberFormatException e) {
                            submit_graphic = null;
                        }
                    } else {
                        // A blank field is never sent as a change. The reset button stays usable
                        // only if a stored custom price exists to delete.
                        if (graphicPriceInfo != null && graphicPriceInfo.getGoods_id() > 0) {
                            btn_recovery_graphic.setEnabled(true);
                        } else {
                            btn_recovery_graphic.setEnabled(false);
                        }
                        submit_graphic = null;
                    }
                } else {
                    if (graphicPriceInfo != null && graphicPriceInfo.getGoods_id() > 0) {
                        btn_recovery_graphic.setEnabled(true);
                    } else {
                        btn_recovery_graphic.setEnabled(false);
                    }
                    submit_graphic = null;
                }
                // Save is enabled while either service has a pending entry.
                if (submit_graphic == null && submit_phone == null) {
                    setRightEnable(false);
                } else {
                    setRightEnable(true);
                }
            }
        });

        price_telephone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirror of the graphic watcher, applied to the phone field and submit_phone.
                String price_graphic_text = price_graphic.getText().toString();
                String price_telephone_text = price_telephone.getText().toString();
                if ((price_graphic_text != null && price_graphic_text.trim().length() > 0)
                    || (price_telephone_text != null && price_telephone_text.trim().length() > 0)) {
                    if (price_telephone_text != null && price_telephone_text.trim().length() > 0) {

                        btn_recovery_telephone.setEnabled(true);

                        if (submit_phone == null) {
                            submit_phone = new PatientServicePriceInfo();
                        }
                        submit_phone.setType("phone");
                        submit_phone.setAction(null);
                        try {
                            int price = Integer.valueOf(price_telephone_text.trim());
                            submit_phone.setPrice(price);
                        } catch (NumberFormatException e) {
                            submit_phone = null;
                        }
                    } else {
                        if (phonePriceInfo != null && phonePriceInfo.getGoods_id() > 0) {
                            btn_recovery_telephone.setEnabled(true);
                        } else {
                            btn_recovery_telephone.setEnabled(false);
                        }
                        submit_phone = null;
                    }
                } else {
                    if (phonePriceInfo != null && phonePriceInfo.getGoods_id() > 0) {
                        btn_recovery_telephone.setEnabled(true);
                    } else {
                        btn_recovery_telephone.setEnabled(false);
                    }
                    submit_phone = null;
                }
                if (submit_graphic == null && submit_phone == null) {
                    setRightEnable(false);
                } else {
                    setRightEnable(true);
                }
            }
        });
        // Save starts disabled; a successful load resets it again after filling the fields.
        setRightEnable(false);
        loadServicePriceData();
    }

    private void loadServicePriceData() {

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int current_size, int total_size) {

            }

            @Override
            public void onError(HttpError httpError) {

                // Only error code 101 produces a message; other failures leave the fields unfilled
                // without notice.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    // A success value of 0 means the request worked; any other value shows the
                    // server's message instead.
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");

                    if (success == 0) {
                        JSONArrayPoxy new_data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (new_data != null) {
                            Gson gson = new Gson();
                            java.lang.reflect.Type type = new TypeToken<ArrayList<PatientServicePriceInfo>>() {
                            }.getType();
                            // Gson maps the "data" array into one entry per service. Each entry's
                            // good holds the product with its goods_id, custom price and original
                            // price.
                            ArrayList<PatientServicePriceInfo> list = gson.fromJson(new_data.toString(), type);
                            if (list != null && list.size() > 0) {
                                for (PatientServicePriceInfo info : list) {
                                    // "im" fills the graphic field and "phone" fills the telephone
                                    // field; entries of any other type are skipped.
                                    if ("im".equals(info.getType())) {
                                        graphicPriceInfo = info.getGood();
                                        if (graphicPriceInfo.getGoods_id() > 0) {
                                            // Shows the stored custom price as text and the
                                            // original price as hint. Calling setText fires the
                                            // watcher, which creates a submit_graphic entry.
                                            price_graphic.setText(graphicPriceInfo.getCustom_price() + "");
                                            price_graphic.setHint(graphicPriceInfo.getOriginal_price() + "");
                                            // 光标移到末尾
                                            price_graphic.setSelection(price_graphic.getText().toString().length());
                                            btn_recovery_graphic.setEnabled(true);
                                        } else {
                                            price_graphic.setHint(graphicPriceInfo.getOriginal_price() + "");
                                            btn_recovery_graphic.setEnabled(false);
                                        }
                                    } else if ("phone".equals(info.getType())) {
                                        phonePriceInfo = info.getGood();
                                        // Same as the "im" branch: show the custom price when a
                                        // product exists, otherwise only the original price as
                                        // hint.
                                        if (phonePriceInfo.getGoods_id() > 0) {
                                            price_telephone.setText(phonePriceInfo.getCustom_price() + "");
                                            price_telephone.setSelection(price_telephone.getText().toString().length());
                                            price_telephone.setHint(phonePriceInfo.getOriginal_price() + "");
                                            btn_recovery_telephone.setEnabled(true);
                                        } else {
                                            price_telephone.setHint(phonePriceInfo.getOriginal_price() + "");
                                            btn_recovery_telephone.setEnabled(false);
                                        }
                                    }
                                }
                                // Filling the fields above made the watchers record the loaded
                                // prices as pending changes. Clearing them and disabling Save
                                // makes the freshly loaded state count as unchanged.
                                submit_graphic = null;
                                submit_phone = null;
                                setRightEnable(false);
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        HttpSetting httpSetting = new HttpSetting();
        // The same function id is used for loading and, with a JSON body and http type 2, for
        // saving.
        httpSetting.setFunctionId(ConstFuncId.patientServicePrice(patient_id));
        httpSetting.setUrl("https://work.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Collects the pending entries in a fixed order, graphic then phone. With none pending, no
     * request is made and the screen stays open.
     */
    private void save() {
        ArrayList<PatientServicePriceInfo> service = new ArrayList<PatientServicePriceInfo>();
        if (submit_graphic != null) {
            service.add(submit_graphic);
        }
        if (submit_phone != null) {
            service.add(submit_phone);
        }
        if (service != null && service.size() > 0) {
            GsonBuilder gb = new GsonBuilder();
            gb.disableHtmlEscaping();
            String json = gb.create().toJson(service);
            JSONObject jsonobject = new JSONObject();
            try {
                // Re-parses Gson's array text into an org.json array so it can be nested under
                // "service", giving a body of the form {"service":[...]}.
                JSONArray ja = (JSONArray) new JSONTokener(json).nextValue();
                jsonobject.put("service", ja);
            } catch (JSONException e) {

            }
            HttpTask httpTask = new HttpTask(getCurrentActivity()) {

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int current_size, int total_size) {

                }

                @Override
                public void onError(HttpError httpError) {
                    if (httpError != null && httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onEnd(HttpResult httpResult) {
                    if (httpResult != null && httpResult.getJsonObject() != null) {
                        JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                        int success = jSONObjectProxy.getIntOrNull("success");
                        String message = jSONObjectProxy.getStringOrNull("message");

                        // The screen closes only when the server confirms the save; on failure the
                        // message is shown and the edits stay in place.
                        if (success == 0) {
                            finish();
                        } else {
                            Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            HttpSetting httpSetting = new HttpSetting();
            httpSetting.setJsonParams(jsonobject.toString());
            httpSetting.setFunctionId(ConstFuncId.patientServicePrice(patient_id));
            httpSetting.setUrl("https://work.example/dapi/v3/");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            httpTask.executes(httpSetting);
        }
    }

    private void showConfirmDialog() {
        // show() comes first because the dialog installs its own content when shown, which would
        // replace a layout set earlier.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(R.string.exit);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("保存此次修改吗?");
        final Button ok = (Button) window.findViewById(R.id.ok);
        ok.setText(R.string.save);
        final Button cancle = (Button) window.findViewById(R.id.cancle);
        cancle.setText(R.string.give_up);
        // Save starts the request and closes the dialog; the activity finishes only if that
        // request gets a successful reply.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                dlg.dismiss();
            }
        });
        // Give up discards any pending changes and leaves the screen.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial press (repeat count 0) is intercepted. Returning true keeps the default
        // back handling from closing the screen before the user answers the prompt.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (submit_graphic != null || submit_phone != null) {
                showConfirmDialog();
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
