/*
 * Form for entering a new lipid reading for the patient named in the intent and posting it to the
 * clinic API. initData stamps the current date and time into dateVal and timeVal, and initView
 * shows them in two text views. Tapping either text view opens a picker activity, and
 * onActivityResult writes the picked value back. Text watchers keep value (clamped to 0–35) and
 * comment in step with the inputs. The save button therefore only needs checkData to reject a
 * value of zero or less before saveData turns the date and time into Unix seconds and sends the
 * record. On success the screen finishes with RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectHourMinActivity;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LipidRecordAddActivity extends BaseActivity {

    private EditText lipid_value;
    private TextView tex_date;
    private TextView tex_time;
    private RelativeLayout lipid_logo_layout;
    private EditText tex_remarks;
    private int patient_id;

    /**
     * Unix time in seconds; initData sets it to now, and saveData recomputes it from the date and
     * time on screen.
     */
    private long reported_time;
    /**
     * Stays null until the remarks field is edited.
     */
    private String comment;
    /**
     * Formats and parses in the default locale and time zone; the single space in the pattern
     * separates the date part from the time part.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private String dateVal, timeVal;
    /**
     * Parsed reading from lipid_value; it stays 0.0 while the field is empty or not a number,
     * which checkData rejects.
     */
    private double value = 0.00;

    public static final int ADD_SIGN = 3;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.lipid_record_add_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.lipid_records);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving and hiding the keyboard happen only when checkData passes.
                if (checkData()) {
                    saveData();
                    hideSoftInput();
                }
            }
        });
        patient_id = getIntent().getIntExtra("patient_id", 0);

        initData();
        initView();
    }

    private void initData() {
        Date date = new Date();
        // Milliseconds divided by 1000 give whole seconds, the unit sent as reported_time.
        reported_time = date.getTime() / 1000;
        String dateStr = sdf.format(date);
        // The formatted string holds exactly one space, so the split yields the yyyy-MM-dd part
        // and the HH:mm part.
        String[] dateVS = dateStr.split(" ");
        if (null != dateVS && dateVS.length == 2) {
            dateVal = dateVS[0];
            timeVal = dateVS[1];
        }
    }

    private boolean checkData() {
        boolean isPost = true;
        // Zero covers both an empty field and unparseable text, because afterTextChanged maps
        // those to 0.0.
        if (value <= 0) {
            mToast("请输入血糖值");
            lipid_value.setFocusable(true);
            lipid_value.requestFocus();
            // Puts the caret at the end of the current text.
            lipid_value.setSelection(lipid_value.getText().length());
            isPost = false;
        }

        return isPost;
    }

    private void initView() {
        lipid_logo_layout = (RelativeLayout) findViewById(R.id.lipid_logo_layout);

        lipid_value = (EditText) findViewById(R.id.lipid_value);
        lipid_value.setSelection(lipid_value.getText().length());
        lipid_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so value always reflects the field, clamped to the range
                // 0 to 35.
                try {
                    value = Double.parseDouble(lipid_value.getText().toString()
                            .trim());
                    // Typing 40 sets value to 35.0 and rewrites the field as "35.0". That setText
                    // fires this watcher again, but 35.0 passes both checks, so the rewrite does
                    // not loop.
                    if (value > 35) {
                        value = 35.0;
                        lipid_value.setText("" + value);
                        lipid_value.setSelection(lipid_value.getText().length());
                    } else if (value < 0) {
                        value = 0.0;
                        lipid_value.setText("" + value);
                        lipid_value.setSelection(lipid_value.getText().length());
                    }
                } catch (NumberFormatException e) {
                    // An empty or partial entry such as "." leaves value at 0.0, so checkData
                    // blocks the save.
                    value = 0.0;
                }
            }
        });

        tex_date = (TextView) findViewById(R.id.tex_date);
        tex_date.setText(dateVal);
        tex_time = (TextView) findViewById(R.id.tex_time);
        tex_time.setText(timeVal);

        tex_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(),
                        SelectDateActivity.class);
                // The current date string goes out as the value extra, and request code 104 routes
                // the picked date back through onActivityResult.
                intent.putExtra("value", dateVal);
                startActivityForResult(intent, 104);
            }
        });

        tex_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(),
                        SelectHourMinActivity.class);
                intent.putExtra("value", timeVal);
                // Same scheme for the time, with request code 120 telling onActivityResult to
                // update tex_time.
                startActivityForResult(intent, 120);
            }
        });

        tex_remarks = (EditText) findViewById(R.id.tex_remarks);
        tex_remarks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Captures the full text after each edit, so comment holds whatever the field
                // shows at save time.
                comment = tex_remarks.getText().toString();
            }
        });
    }

    private void mToast(String content) {
        Toast.makeText(LipidRecordAddActivity.this, content, 3).show();
    }

    /**
     * Builds {"record":{"hdlc":value,"reported_time":seconds,"comment":text}} and sends it with
     * http type 2 and a progress bar. onEnd finishes with RESULT_OK only when success is 0;
     * otherwise it toasts the server's message.
     */
    private void saveData() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    String msg = jsonObject.getStringOrNull("message");
                    int success = jsonObject.getIntOrNull("success");

                    if (success == 0) {
                        mToast("新增记录成功！");
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        mToast(msg);
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int pro, int total) {

            }
        };

        JSONObject object = new JSONObject();
        JSONObject record = new JSONObject();
        try {
            String date = tex_date.getText().toString().trim();
            String time = tex_time.getText().toString().trim();
            try {
                // Date and time are joined with a space to match the sdf pattern; if parsing
                // fails, the current time is used instead.
                Date d = sdf.parse(date + " " + time);
                reported_time = d.getTime() / 1000;
            } catch (ParseException e) {
                Date d = new Date();
                reported_time = d.getTime() / 1000;
                e.printStackTrace();
            }

            record.put("hdlc", value);
            record.put("reported_time", reported_time);
            // JSONObject.put with a null value leaves the key out, so "comment" is absent when the
            // remarks were never edited.
            record.put("comment", comment);

            object.put("record", record);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpTask.setShow_progressbar(true);

        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("patients/" + patient_id + "/blood_fats");
        setting.setUrl("https://work.clinic-api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setJsonParams(object.toString());
        setting.setHttp_type(2);
        httpTask.executes(setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is applied, so a cancelled picker keeps the text already shown.
        if (resultCode == RESULT_OK) {
            if (requestCode == 120) {
                timeVal = data.getStringExtra("value");
                tex_time.setText(timeVal);
            } else if (requestCode == 104) {
                dateVal = data.getStringExtra("value");
                tex_date.setText(dateVal);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden on pause and on destroy as well as after a save.
        hideSoftInput();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideSoftInput();
        super.onDestroy();
    }

    private void hideSoftInput() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        View focus = getCurrentFocus();
        // There is nothing to hide when no view has focus.
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
