/*
 * Lets the user type an SN code by hand instead of scanning it. The trimmed text is returned with
 * RESULT_OK under "SCAN_RESULT", and "SCAN_RESULT_FORMAT" is set to "input" to mark the code as
 * typed.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class BarcodeInputActivity extends BaseActivity {

    private Button ok;
    private Button cancel;
    private EditText barcode_input_content;
    private int device_class_id;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.barcode_input_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        device_class_id = intent.getIntExtra("device_class_id", 0);
        setTitleText("手动输入");
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                BarcodeInputActivity.this.finish();
            }
        });
        initView();
    }

    private void initView() {
        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes without a result, so the caller receives RESULT_CANCELED.
                finish();
            }
        });

        barcode_input_content = (EditText) findViewById(R.id.barcode_input_content);
    }

    private void submit() {
        // Surrounding spaces are trimmed, so input made only of spaces is rejected with a toast
        // and the screen stays open.
        String barcode_num = barcode_input_content.getText().toString().trim();
        if ("".equals(barcode_num)) {
            Toast.makeText(this, "sn码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // The result goes back on the launching intent, so its extras, such as
            // device_class_id, are returned together with the code.
            Intent data = getIntent();
            data.putExtra("SCAN_RESULT", barcode_num);
            data.putExtra("SCAN_RESULT_FORMAT", "input");
            setResult(RESULT_OK, data);
            BarcodeInputActivity.this.finish();
        }

    }

}
