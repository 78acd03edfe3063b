/*
 * Shows one glucose reading that the caller passes as the serializable extra "GLUCOSE_RECORD".
 * init sets the title bar, then initExtra reads the record, initView looks up the views and
 * initData fills them. The order matters because initData needs both the record and the views.
 * With no record in the intent, every view keeps its layout defaults.
 */
package com.garlalin.doctor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.GlucoseRecord;

import java.text.SimpleDateFormat;

public class GlucoseRecordDetailsActivity extends BaseActivity {

    private RelativeLayout rel_high_logo;
    private TextView tex_high_logo;
    private TextView tex_time_select;
    private TextView tex_date;
    private TextView tex_time;
    private TextView tex_remarks;
    private TextView tex_warning;
    private TextView glucose_source;
    private ListView listView;
    private String[] time = {"空腹", // 0
            "早餐后", // 1
            "午餐前", // 2
            "午餐后", // 3
            "晚餐前", // 4
            "晚餐后", // 5
            "睡前", // 6
            "凌晨"}; // 7
    private GlucoseRecord record;
    /**
     * Passed to the record to format its timestamp; the single space in the pattern is what
     * initData splits on to get the date and time parts.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.glucose_record_details_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.glucose_records);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initExtra();
        initView();
        initData();
    }

    private void initExtra() {
        record = (GlucoseRecord) getIntent().getSerializableExtra("GLUCOSE_RECORD");
    }

    private void initView() {
        rel_high_logo = (RelativeLayout) findViewById(R.id.rel_high_logo);
        tex_high_logo = (TextView) findViewById(R.id.tex_high_logo);
        tex_time_select = (TextView) findViewById(R.id.tex_time_select);
        tex_date = (TextView) findViewById(R.id.tex_date);
        tex_time = (TextView) findViewById(R.id.tex_time);
        tex_remarks = (TextView) findViewById(R.id.tex_remarks);
        tex_warning = (TextView) findViewById(R.id.tex_warning);
        glucose_source = (TextView) findViewById(R.id.glucose_source);
    }

    private void initData() {
        if (record != null) {
            tex_high_logo.setText(String.valueOf(record.getValue()));
            // Level 3 counts as normal. A higher level, for example 5, gets the high circle, and a
            // lower one gets the low circle.
            if (record.getLevel() > 3) {
                rel_high_logo.setBackgroundResource(R.drawable.high_level_circle);
            } else if (record.getLevel() < 3) {
                rel_high_logo.setBackgroundResource(R.drawable.low_level_circle);
            } else {
                rel_high_logo.setBackgroundResource(R.drawable.normal_level_circle);
            }
            tex_time_select.setText(convertType(record.getType()));
            // The formatted text splits into a "yyyy-MM-dd" date part and an "HH:mm" time part,
            // which are shown in separate views.
            String time[] = record.getTimeStamp(sdf).split(" ");
            tex_date.setText(time[0]);
            tex_time.setText(time[1]);
            // A null or empty comment shows the "no remarks yet" placeholder instead of a blank
            // line.
            if (record.getComment() == null || "".equals(record.getComment())) {
                tex_remarks.setText("暂无备注");
            } else {
                tex_remarks.setText(record.getComment());
            }
            // Set explicitly to empty so a missing suggestion shows nothing.
            if (record.getSuggestion() == null || "".equals(record.getSuggestion())) {
                tex_warning.setText("");
            } else {
                tex_warning.setText(record.getSuggestion());
            }
            // Source 0 is labelled as synced from a device, with the auto icon. Any other value is
            // labelled as manual entry, with the gray edit icon.
            if (record.getSource() == 0) {
                glucose_source.setText("设备同步");
                Drawable drawable = getResources().getDrawable(R.drawable.icon_auto);
                // Bounds are set because setCompoundDrawables draws only within them.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                glucose_source.setCompoundDrawables(drawable, null, null, null);
            } else {
                glucose_source.setText("手动输入");
                Drawable drawable = getResources().getDrawable(R.drawable.edit_icon_gray);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                glucose_source.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Maps the measurement-time code to its label: 0 is fasting, 1 is after breakfast, and so on
     * through 7, early morning. Any other code, including a negative one, becomes "random".
     */
    private String convertType(int type) {
        String Type;
        switch (type) {
            case 0:
                Type = "空腹";
                break;
            case 1:
                Type = "早餐后";
                break;
            case 2:
                Type = "午餐前";
                break;
            case 3:
                Type = "午餐后";
                break;
            case 4:
                Type = "晚餐前";
                break;
            case 5:
                Type = "晚餐后";
                break;
            case 6:
                Type = "睡前";
                break;
            case 7:
                Type = "凌晨";
                break;
            default:
                Type = "随机";
                break;
        }
        return Type;
    }

    private int listviewHeight() {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 600;
        }else {
            View listItem = listAdapter.getView(0, null, listView);
            listItem.measure(0, 0);
            int itemHeight = listItem.getMeasuredHeight();
            return itemHeight * time.length;
        }
    }
}
