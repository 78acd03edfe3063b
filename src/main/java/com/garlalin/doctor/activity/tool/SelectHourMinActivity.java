/*
 * Picks a time as a zero-padded "HH:mm" string from an hour picker and a minute picker. The
 * starting "value" extra is split at ':'; with no colon it starts at 08:30. The hour range comes
 * from extras, defaulting to 0–23, and minutes run from 0 to 59. Each change rebuilds value, which
 * OK returns with the caller's "name".
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.NumberPicker;
import android.widget.NumberPicker.Formatter;
import android.widget.NumberPicker.OnValueChangeListener;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class SelectHourMinActivity extends BaseActivity {
	public static final int SelectHourMinCode = 0x78;
	private NumberPicker position1;
	private NumberPicker position2;
	private NumberPicker hour_picker;
	private NumberPicker min_picker;
	private int max_hour;
	private int min_hour;

	private int min_value;
	private int hour_value;

	private String value;
	private String name;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.select_hour_min_layout);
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
		value = getIntent().getStringExtra("value");
		max_hour = getIntent().getIntExtra("max_hour", 23);
		// The lower bound is read from the key spelled mim_hour, so a caller has to use that exact
		// key for it to take effect.
		min_hour = getIntent().getIntExtra("mim_hour", 0);
		if (value != null && value.contains(":")) {
			String[] tt = value.split(":");
			// The parts must be numeric, or Integer.valueOf throws. A value such as "8:" splits
			// into a single element, so tt[1] throws as well.
			hour_value = Integer.valueOf(tt[0]);
			min_value = Integer.valueOf(tt[1]);
			// Normalises the input; for example, "8:5" becomes "08:05".
			value = format(hour_value) + ":" + format(min_value);
		} else {
			hour_value = 8;
			min_value = 30;
			// The 08:30 default is written out in the same padded form that OK would return.
			value = format(hour_value) + ":" + format(min_value);
		}

		initView();
	}

	private void initView() {
		position1 = (NumberPicker) findViewById(R.id.position1);
		position1.setDisplayedValues(new String[] { " " });
		position1.invalidate();
		position1.getChildAt(0).setFocusable(false);
		position2 = (NumberPicker) findViewById(R.id.position2);
		position2.setDisplayedValues(new String[] { " " });
		position2.invalidate();
		position2.getChildAt(0).setFocusable(false);
		hour_picker = (NumberPicker) findViewById(R.id.hour_picker);
		hour_picker.getChildAt(0).setFocusable(false);
		hour_picker.setMaxValue(max_hour);
		hour_picker.setMinValue(min_hour);
		// Pads the labels the same way as format, so 7 is shown as 07.
		hour_picker.setFormatter(new Formatter() {
			@Override
			public String format(int value) {
				String tmpStr = String.valueOf(value);
				if (value < 10) {
					tmpStr = "0" + tmpStr;
				}
				return tmpStr;
			}
		});
		hour_picker.setValue(hour_value);
		// Reads back whatever hour the picker settled on, in case the start hour lies outside
		// min_hour..max_hour, then rebuilds value so the returned string matches the screen.
		hour_value = hour_picker.getValue();
		value = format(hour_value) + ":" + format(min_value);
		hour_picker.invalidate();
		hour_picker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				hour_value = newVal;
				value = format(hour_value) + ":" + format(min_value);
			}
		});

		min_picker = (NumberPicker) findViewById(R.id.min_picker);
		min_picker.getChildAt(0).setFocusable(false);
		min_picker.setMaxValue(59);
		min_picker.setMinValue(0);
		min_picker.setFormatter(new Formatter() {
			@Override
			public String format(int value) {
				String tmpStr = String.valueOf(value);
				if (value < 10) {
					tmpStr = "0" + tmpStr;
				}
				return tmpStr;
			}
		});
		// Minutes always fall in 0–59 once parsed from a normal time, so the minute value is not
		// read back.
		min_picker.setValue(min_value);
		min_picker.invalidate();
		min_picker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				min_value = newVal;
				value = format(hour_value) + ":" + format(min_value);
			}
		});
	}

	/**
	 * Left-pads single digits: 5 gives "05" and 12 stays "12". The listeners use it so every value
	 * string has two-digit parts.
	 */
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
	}
}
