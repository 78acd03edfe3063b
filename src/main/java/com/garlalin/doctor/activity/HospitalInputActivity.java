/*
 * Lets the user type a hospital name and hands it back to the calling screen as an activity
 * result. A name passed in under the "name" extra prefills the field. Save returns the text under
 * "hospital_name" with RESULT_OK, while the back button finishes without setting a result.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class HospitalInputActivity extends BaseActivity {

    private EditText name_input;
    private String name;
    @Override
    protected void setCurrentContentView() {
        this.setContentView(R.layout.hospital_input_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        name = getIntent().getStringExtra("name");

        setTitleText("填写医院名称");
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
        name_input = (EditText) findViewById(R.id.name_input);
        if (name != null) {
            name_input.setText(name);
            // Puts the cursor after the prefilled text, so a 5-character name leaves it at index 5
            // and typing appends.
            name_input.setSelection(name.length());
        }
    }

    private void save() {
        name = name_input.getText().toString();
        // Whitespace-only input counts as empty, so the toast is shown and the screen stays open;
        // otherwise the text is returned as typed, without trimming.
        if (name == null || name.trim().equals("")) {
            Toast.makeText(HospitalInputActivity.this, "医院名称不能为空", Toast.LENGTH_SHORT).show();
        }else {

            Intent intent = new Intent();
            intent.putExtra("hospital_name",name);
            setResult(RESULT_OK,intent);
            finish();
        }
    }
}
