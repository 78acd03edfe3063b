/*
 * Shows a list of strings passed in the "display" extra on a NumberPicker and returns the chosen
 * string, together with the caller's "name" extra, as RESULT_OK. init reads the extras, picks a
 * start index and then calls initView. The picker's change listener keeps the value field in step,
 * and the right title button reads that field. Both buttons end through the overridden finish, so
 * every exit plays the same slide-out animation.
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class SelectStringActivity extends BaseActivity {
	private String[] displayedValues;
	private NumberPicker number_picker;
	private int min_value;
	private int max_value;
	private int init_value;
	private String default_value;
	/**
	 * Index into displayedValues of the current selection; set in initView and updated on every
	 * picker change.
	 */
	private int value;
	private String name;

	public static final int SelectStringRequestCode = 102;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.select_string_layout);

	}

	@Override
	protected void init(Bundle savedInstanceState) {

		setTitleLeftBtn(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no strings the picker was never set up, so the activity closes without
				// setting a result.
				if (displayedValues == null || displayedValues.length <= 0) {
					finish();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("value", displayedValues[value]);
				intent.putExtra("name", name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		init_value = -1;
		name = getIntent().getStringExtra("name");
		displayedValues = getIntent().getStringArrayExtra("display");
		default_value = getIntent().getStringExtra("value");
		if (displayedValues == null || displayedValues.length <= 0) {
			return;
		} else {
			max_value = displayedValues.length - 1;
			min_value = 0;
			for (int i = 0; i < displayedValues.length; i++) {
				if (displayedValues[i].equals(default_value)) {
					init_value = i;
					break;
				}
			}
			// When no entry equals the "value" extra, the picker starts in the middle: 5 entries
			// give index 5 / 2 = 2.
			if (init_value == -1) {
				init_value = displayedValues.length / 2;
			}
			initView();
		}

	}

	private void initView() {
		number_picker = (NumberPicker) findViewById(R.id.number_picker);
		number_picker.setDisplayedValues(displayedValues);
		number_picker.setMaxValue(max_value);
		number_picker.setMinValue(min_value);
		number_picker.setValue(init_value);
		number_picker.invalidate();
		// The change listener fires only when the value changes, so the start index is copied
		// here; otherwise confirming without scrolling would return index 0.
		value = init_value;

		number_picker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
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
