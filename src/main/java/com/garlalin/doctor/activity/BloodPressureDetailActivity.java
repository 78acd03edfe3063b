/*
 * Shows one blood pressure record passed in through the launching intent under the key "info": its
 * measurement time, systolic/diastolic reading, a background chosen by its level, a suggestion
 * text rendered through SmileUtils, the remark and the measurement point label. init reads the
 * record before initView runs, so initView can fill every view from it in one pass; nothing is
 * reloaded afterward.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.BloodPressureInfoRecord;
import com.garlalin.doctor.tool.SmileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BloodPressureDetailActivity extends BaseActivity {
    private TextView blood_pressure_time;
    private TextView blood_pressure_point;
    private TextView blood_pressure_value;
    private TextView tex_warning;
    private TextView remarks;
    private BloodPressureInfoRecord info;
    private RelativeLayout blood_pressure_bg;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.blood_pressure_details_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The record is expected to be present in the intent, because every field read in initView
        // is taken from it.
        info = getIntent().getParcelableExtra("info");
        setTitleText(R.string.blood_pressure);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();

    }

    private void initView(){
        blood_pressure_bg = (RelativeLayout) findViewById(R.id.blood_pressure_bg);
        blood_pressure_time = (TextView) findViewById(R.id.blood_pressure_time);
        blood_pressure_point = (TextView) findViewById(R.id.blood_pressure_point);
        blood_pressure_value = (TextView) findViewById(R.id.blood_pressure_value);
        tex_warning = (TextView) findViewById(R.id.tex_warning);
        remarks = (TextView) findViewById(R.id.remarks);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is treated as seconds; multiplying by 1000L converts it to milliseconds in
        // long arithmetic, e.g. 1,000 s becomes 1,000,000 ms.
        String time = df.format(new Date(info.getTimestamp() * 1000L));

        blood_pressure_time.setText(time);
        blood_pressure_value.setText(info.getSbp() + "/" + info.getDbp());
        int level = info.getLevel();

        // Levels 0 to 5 each pick a background, but level 4 and any value outside 0 to 5 share the
        // normal background, so e.g. level 7 looks the same as level 4.
        if (0 == level) {
            blood_pressure_bg.setBackgroundResource(R.drawable.bg_level_low);
        } else if (1 == level) {
            blood_pressure_bg
                    .setBackgroundResource(R.drawable.bg_level_first_high);
        } else if (2 == level) {
            blood_pressure_bg
                    .setBackgroundResource(R.drawable.bg_level_second_high);
        } else if (3 == level) {
            blood_pressure_bg
                    .setBackgroundResource(R.drawable.bg_level_third_high);
        } else if (4 == level) {
            blood_pressure_bg.setBackgroundResource(R.drawable.bg_level_normal);
        } else if (5 == level) {
            blood_pressure_bg
                    .setBackgroundResource(R.drawable.bg_level_critical);
        } else {
            blood_pressure_bg.setBackgroundResource(R.drawable.bg_level_normal);
        }
        // A null suggestion is replaced by an empty string before SmileUtils processes it, and the
        // text is set as spannable so the spans it returns are kept.
        tex_warning.setText(SmileUtils.getSmiledText(getCurrentActivity(), info.getSuggestion()==null?"":info.getSuggestion()), TextView.BufferType.SPANNABLE);

        // A remark that is null or only whitespace falls back to a fixed placeholder text;
        // otherwise the remark is shown untrimmed.
        if(info.getComment()!=null && !"".equals(info.getComment().trim())){
            remarks.setText(info.getComment());
        }else{
            remarks.setText("暂无备注");
        }
        blood_pressure_point.setText(info.getAcktype_i18n());

    }
}
