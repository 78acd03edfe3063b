/*
 * Date picker that starts from the "value" extra in yyyy-MM-dd form, or from today, and keeps the
 * chosen year, zero-based month and day in fields. The optional "minDate" and "maxDate" extras, in
 * epoch milliseconds, bound the DatePicker. Each change rebuilds the yyyy-MM-dd string and shows
 * the weekday name as the title. OK returns that string as "value" with the caller's "name", and
 * finish slides the screen out at the bottom.
 */
package com.garlalin.doctor.activity.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectDateActivity extends BaseActivity {
    public static final int SelectDateRequestCode = 0x68;

    private DatePicker date_picker;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: Sunday (1) maps to 0 and Saturday (7) maps to 6.
     */
    private String[] weekstring = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private int year;
    /**
     * Zero-based, as in Calendar and DatePicker, so January is 0.
     */
    private int month;
    private int day;
    private SimpleDateFormat sdf;

    /**
     * A value of 0, the default when the extra is absent, means no bound, because initView applies
     * only positive limits.
     */
    private long maxDate;
    private long minDate;
    private String name;
    private String value;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.select_date_layout);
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
                // The Date constructor takes the year minus 1900 and a zero-based month, which
                // matches how the fields are stored, so the formatted string names the same day
                // the picker shows.
                value = sdf.format(new Date(year - 1900, month, day));
                Intent intent = new Intent();
                intent.putExtra("value", value);
                intent.putExtra("name", name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Must exist before the parse below and before either listener can format a date.
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        name = getIntent().getStringExtra("name");
        value = getIntent().getStringExtra("value");
        maxDate = getIntent().getLongExtra("maxDate", 0);
        minDate = getIntent().getLongExtra("minDate", 0);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Only a non-blank value is parsed; otherwise the fields stay at today and the title gets
        // no weekday until the user changes the date.
        if (value != null && !value.trim().equals("")) {
            try {
                Date date = sdf.parse(value);
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);

            } catch (ParseException e) {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            setTitleText(weekstring[week]);
        }

        initView();
    }

    private void initView() {
        date_picker = (DatePicker) findViewById(R.id.date_picker);
        if (minDate > 0) {
            date_picker.setMinDate(minDate);
        }
        if (maxDate > 0) {
            date_picker.setMaxDate(maxDate);
        }

        // init sets the starting day and the listener in one call. The listener keeps the three
        // fields equal to what the picker shows, so OK needs no read-back.
        date_picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int years, int monthOfYear, int dayOfMonth) {
                SelectDateActivity.this.year = years;
                SelectDateActivity.this.month = monthOfYear;
                SelectDateActivity.this.day = dayOfMonth;
                value = sdf.format(new Date(SelectDateActivity.this.year - 1900, SelectDateActivity.this.month,
                        SelectDateActivity.this.day));

                // Parsing back the string just built gives a Calendar for the weekday. The string
                // came from the same formatter, so the empty catch is not expected to run.
                try {
                    Calendar calendar = Calendar.getInstance();
                    Date date = sdf.parse(value);
                    calendar.setTime(date);
                    int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    setTitleText(weekstring[week]);
                } catch (ParseException e) {

                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this exit animation replaces the default one; 0 means no
        // enter animation for the screen below.
        overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
    }
}
