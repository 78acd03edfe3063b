/*
 * Shows one lipid record passed in as a Serializable extra and lets the user delete it. initView
 * binds the views and the delete button. initData then fills them from the record: the hdlc value,
 * a background chosen from the level, the date and time split from the formatted timestamp, the
 * comment and the source. Deleting goes through a confirm dialog to deleteLipidRecord, which sends
 * the request for patients/{patient_id}/blood_fats/{id}. On success it finishes with RESULT_OK and
 * option DELETE, and the list screen then reloads.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.LipidRecord;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.SimpleDateFormat;

public class LipidRecordDetailsActivity extends BaseActivity {
    private RelativeLayout rel_high_logo;
    private TextView tex_high_logo, tex_date, tex_time;
    private EditText tex_remarks;
    private LipidRecord record;
    private int monitor_id, patient_id;
    private TextView lipid_source;
    private Button delete;
    /**
     * Same pattern as the add screen, so the formatted timestamp splits on its one space into date
     * and time.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.lipid_record_details_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.glucose_records);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Null when the extra is missing; initData and the dialog's OK button both check for that.
        record = (LipidRecord) getIntent().getSerializableExtra(
                "LIPID_RECORD");
        monitor_id = getIntent().getIntExtra("monitor_id", 0);
        patient_id = getIntent().getIntExtra("patient_id", 0);

        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        rel_high_logo = (RelativeLayout) findViewById(R.id.rel_high_logo);

        tex_high_logo = (TextView) findViewById(R.id.tex_high_logo);
        tex_date = (TextView) findViewById(R.id.tex_date);
        tex_time = (TextView) findViewById(R.id.tex_time);
        tex_remarks = (EditText) findViewById(R.id.tex_remarks);
        lipid_source = (TextView) findViewById(R.id.lipid_source);

        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }

    private void initData() {
        if (null != record) {
            tex_high_logo.setText(String.valueOf(record.getHdlc()));
            // Level 3 shows the normal circle, above 3 the high circle and below 3 the low one;
            // for example, level 4 picks high_level_circle.
            if (record.getLevel() > 3) {
                rel_high_logo.setBackgroundResource(R.drawable.high_level_circle);
            } else if (record.getLevel() < 3) {
                rel_high_logo.setBackgroundResource(R.drawable.low_level_circle);
            } else {
                rel_high_logo.setBackgroundResource(R.drawable.normal_level_circle);
            }
            // getTimeStamp is given sdf, and the split expects its result to hold one space,
            // giving the date at index 0 and HH:mm at index 1.
            String[] time = record.getTimeStamp(sdf).split(" ");
            tex_date.setText(time[0]);
            tex_time.setText(time[1]);
            // Null and empty comments both leave the remarks field blank.
            if (null != record.getComment() && !"".equals(record.getComment())) {
                tex_remarks.setText(record.getComment());
            } else {
                tex_remarks.setText("");
            }
            // Source 0 is labelled as device-synced with the auto icon; any other value is
            // labelled as manual entry with the grey edit icon.
            if (record.getSource() == 0) {
                lipid_source.setText("设备同步");
                Drawable drawable = getResources().getDrawable(R.drawable.icon_auto);
                // setCompoundDrawables draws nothing unless bounds are set, so each drawable first
                // gets its minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                lipid_source.setCompoundDrawables(drawable, null, null, null);
            } else {
                lipid_source.setText("手动输入");
                Drawable drawable = getResources().getDrawable(R.drawable.edit_icon_gray);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                lipid_source.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    private void mToast(String content) {
        Toast.makeText(LipidRecordDetailsActivity.this, content, 3).show();
    }

    private void showDeleteDialog() {
        // The dialog is shown before its window gets the custom layout, so findViewById on the
        // window then finds the dialog_layout views.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView tex_title = (TextView) window.findViewById(R.id.title);
        tex_title.setText("删除确认");
        TextView tex_content = (TextView) window.findViewById(R.id.content);
        tex_content.setText("是否删除当前记录？");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes whether or not a delete request was sent; the request finishes
                // this screen by itself when it succeeds.
                if (null != record) {
                    deleteLipidRecord(record);
                }
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the dialog window take focus and work with the input method,
        // and the soft input mode asks for the keyboard to be visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Sends http type 4 for the record's id under the patient path, e.g. patient 15 and record 42
     * give patients/15/blood_fats/42; no body or progress-bar setting is passed.
     */
    public void deleteLipidRecord(LipidRecord record) {
        final HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    // Only success 0 ends the screen, returning RESULT_OK with option DELETE; any
                    // other value toasts the server message and stays.
                    if (success == 0) {
                        mToast("删除成功！");
                        Intent intent = new Intent();
                        intent.putExtra("option", "DELETE");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        mToast(message);
                    }
                }

            }

            @Override
            public void onError(HttpError httpError) {

            }

            @Override
            public void onProgress(int pro, int total) {

            }
        };
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("patients/" + patient_id + "/blood_fats/" + record.getId());
        setting.setUrl("https://work.clinic-api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setHttp_type(4);
        httpTask.executes(setting);
    }
}
