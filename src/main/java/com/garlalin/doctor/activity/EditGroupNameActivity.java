/*
 * Lets the user edit a group name received in the "data" extra. Complete returns the field's text
 * as the "data" extra of an OK result, and back finishes without setting a result.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.StringUtils;

/**
 * 编辑分组名称
 */
public class EditGroupNameActivity extends BaseActivity {
    private EditText edit_group_name;
    private String group_name;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_edit_group_name);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        group_name = getIntent().getStringExtra("data");
        setTitleText(R.string.group_name);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.complete, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The text goes back as typed: it is not trimmed and may be empty, so the caller
                // must handle any checks.
                intent.putExtra("data", edit_group_name.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The complete listener reads edit_group_name only when clicked, so assigning it here
        // after the title setup still comes before any use.
        initView();
    }

    private void initView() {
        edit_group_name = (EditText) findViewById(R.id.edit_group_name);
        // A missing or empty extra leaves the field blank.
        if (!StringUtils.isEmpty(group_name)) {
            edit_group_name.setText(group_name);
        } else {
            edit_group_name.setText("");
        }
    }

}
