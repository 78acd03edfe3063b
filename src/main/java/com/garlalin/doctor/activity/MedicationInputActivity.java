/*
 * Lets the user type a drug name by hand and passes it to MedicationSolutionEditActivity in manual
 * mode, along with the form type and patient id received from the caller. init reads the extras
 * and sets the title-bar buttons. initView then disables the right-hand Next button and watches
 * the text field, so the button can be clicked only while the field holds text.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class MedicationInputActivity extends BaseActivity {
    private EditText drug_name;
    private String form_type;
    private int patient_id;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.medication_input);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        form_type = getIntent().getStringExtra("form_type");
        patient_id = getIntent().getIntExtra("patient_id", 0);
        setTitleText("药品分类");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicationInputActivity.this.finish();
            }
        });

        // drug_name is read when Next is clicked, and afterTextChanged has made the button
        // clickable only for non-empty text.
        setTitleBtnRight(R.string.next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MedicationInputActivity.this, MedicationSolutionEditActivity.class);
                intent.putExtra("drug_name", drug_name.getText().toString());
                intent.putExtra("type", "add");
                intent.putExtra("form", "manual");
                intent.putExtra("form_type", form_type);
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });
        initView();
    }

    private void initView() {
        drug_name = (EditText) findViewById(R.id.drugname);
        // right_btn is the title-bar button field inherited from BaseActivity. It starts grey and
        // unclickable, so an empty name cannot be submitted before the first edit.
        right_btn.setTextColor(getResources().getColor(R.color.item_gray_text_color));
        right_btn.setClickable(false);
        drug_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole field is checked after each edit, so deleting back to empty greys out
                // and disables the button again; text made only of spaces still counts as
                // non-empty.
                if (TextUtils.isEmpty(drug_name.getText().toString())) {
                    right_btn.setTextColor(getResources().getColor(R.color.item_gray_text_color));
                    right_btn.setClickable(false);
                } else {
                    right_btn.setTextColor(getResources().getColor(R.color.title_text_color));
                    right_btn.setClickable(true);
                }
            }
        });
    }
}
