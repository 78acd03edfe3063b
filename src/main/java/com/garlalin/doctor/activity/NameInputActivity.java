/*
 * Edits a name that arrives in the "name" extra and, on save, returns it in a "name" extra with
 * RESULT_OK. The back button finishes without setting a result. initView pre-fills the field and
 * places the cursor at the end.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class NameInputActivity extends BaseActivity {
	private String name;
	private EditText name_input;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.name_input_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		setTitleText("填写姓名");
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
			name_input.setSelection(name.length());
		}

	}

	private void save() {
		name = name_input.getText().toString();
		// Whitespace-only input is rejected with a toast and the screen stays open; otherwise the
		// untrimmed text is returned.
		if (name == null || name.trim().equals("")) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("name", name);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
