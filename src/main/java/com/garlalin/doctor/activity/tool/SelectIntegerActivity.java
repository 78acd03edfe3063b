/*
 * Picks a whole number between the "min" and "max" extras with a single NumberPicker and shows the
 * "unit" extra beside it. OK returns the number as "value" together with the caller's "name".
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class SelectIntegerActivity extends BaseActivity {

	public static final int SelectIntegerRequestCode = 0x65;

	private NumberPicker number_picker;
	private int max_value;
	private int min_value;
	private int value;
	private String name;
	private String unit;
	private TextView units;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.select_integer_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleLeftBtn(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("value", value);
				intent.putExtra("name", name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		name = getIntent().getStringExtra("name");
		unit = getIntent().getStringExtra("unit");
		// Every numeric extra defaults to 0, so a caller that sends none gets a picker that offers
		// only 0.
		max_value = getIntent().getIntExtra("max", 0);
		min_value = getIntent().getIntExtra("min", 0);
		value = getIntent().getIntExtra("value", 0);
		// Clamps the start value into range before the picker sees it: with min 30 and max 120, a
		// value of 150 becomes 120 and 10 becomes 30.
		if (value < min_value) {
			value = min_value;
		} else if (value > max_value) {
			value = max_value;
		}

		initView();
	}

	private void initView() {
		units = (TextView) findViewById(R.id.units);
		units.setText(unit);
		number_picker = (NumberPicker) findViewById(R.id.number_picker);
		// The maximum is set first, and the clamped value is applied last, so it always falls
		// inside the range just set.
		number_picker.setMaxValue(max_value);
		number_picker.setMinValue(min_value);
		number_picker.setValue(value);
		number_picker.invalidate();
		number_picker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// Keeps the field equal to the picker, so OK returns the last number shown.
				value = newVal;
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
	}
}
