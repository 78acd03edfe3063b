/*
 * Picks a number with one decimal place from two NumberPickers: an integer part bounded by the
 * "min" and "max" extras, and a tenths digit from 0 to 9. The "unit" extra is shown beside them.
 * The starting "value" double is split into the two parts, and every picker change combines them
 * again into value. OK returns that value with "name". position1 and position2 are single blank
 * entries with no listener.
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

import java.math.BigDecimal;

public class SelectFloatActivity extends BaseActivity {

    public static final int SelectFloatRequestCode = 0x67;


    private NumberPicker position1;
    private NumberPicker position2;
    private NumberPicker integer_picker;
    private NumberPicker float_picker;
    private int max_value;
    private int min_value;
    private int integer_value;
    private int float_value;


    /**
     * Always integer_value + float_value / 10.0 once a picker has changed; before that, it is the
     * double passed in.
     */
    private double value;
    private String name;
    private String unit;
    private TextView units;
    EditText editText;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.select_float_layout);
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
        value = getIntent().getDoubleExtra("value", 0);
        unit = getIntent().getStringExtra("unit");
        // Both bounds default to 0, so without them the integer picker offers only 0.
        max_value = getIntent().getIntExtra("max", 0);
        min_value = getIntent().getIntExtra("min", 0);
        // Truncates toward zero: 36.75 gives 36.
        integer_value = (int) value;
        // Keeps only the first decimal: for 36.75 the difference is 0.75, times 10 is 7.5, and 7
        // is kept, so the 0.05 is dropped.
        float_value = (int) (sub(value, integer_value) * 10);

        initView();
    }

    /**
     * Subtracts through BigDecimal built from the shortest decimal strings. With plain doubles,
     * 2.3 - 2 is 0.2999999999999998, which times 10 truncates to 2. Here the result is 0.3, which
     * gives 3.
     */
    public double sub(double d1,double d2){
        BigDecimal bd1 = new BigDecimal(Double.toString(d1));
        BigDecimal bd2 = new BigDecimal(Double.toString(d2));
        return bd1.subtract(bd2).doubleValue();
    }

    private void initView() {

        position1 = (NumberPicker) findViewById(R.id.position1);
        position1.setDisplayedValues(new String[]{" "});
        position1.invalidate();
        // Each picker on this screen has focus turned off on its first child view, so tapping it
        // does not give that view focus.
        position1.getChildAt(0).setFocusable(false);
        position2 = (NumberPicker) findViewById(R.id.position2);
        position2.setDisplayedValues(new String[]{" "});
        position2.invalidate();
        position2.getChildAt(0).setFocusable(false);
        units = (TextView) findViewById(R.id.units);
        units.setText(unit);

        integer_picker = (NumberPicker) findViewById(R.id.integer_picker);
        integer_picker.getChildAt(0).setFocusable(false);
        // The maximum is set before the minimum; the start value is then applied to the picker,
        // but integer_value itself is not read back.
        integer_picker.setMaxValue(max_value);
        integer_picker.setMinValue(min_value);
        integer_picker.setValue(integer_value);
        integer_picker.invalidate();
        integer_picker.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                integer_value = newVal;
                // For example, integer 36 with tenths 7 gives 36.7.
                value = integer_value + float_value / 10.0;
            }
        });

        float_picker = (NumberPicker) findViewById(R.id.float_picker);
        float_picker.getChildAt(0).setFocusable(false);
        float_picker.setMaxValue(9);
        float_picker.setMinValue(0);
        float_picker.setValue(float_value);
        float_picker.invalidate();
        float_picker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                float_value = newVal;
                value = integer_value + float_value / 10.0;

            }
        });


    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
    }
}
