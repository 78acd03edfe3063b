/*
 * Shows a read-only view of one medication reminder, taken from a DrugInfo Parcelable passed under
 * the "drug" extra. initView fills in the name, dose with unit, start date, repeat days and alarm
 * times, and leaves every view as the layout sets it when no drug was passed.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DrugInfo;

import java.util.List;

public class DrugAlarmActivity extends BaseActivity {
    private TextView drug_name;
    private TextView dose;
    private TextView medication_start_time;
    private TextView repeat;
    private TextView reminder_time;
    private DrugInfo drug;
    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.drug_alarm_layout);
    }
    @Override
    protected void init(Bundle savedInstanceState) {
        drug = (DrugInfo)this.getIntent().getParcelableExtra("drug");
        setTitleText(R.string.drug_alarm);
        setTitleLeftBtn(R.string.back,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrugAlarmActivity.this.finish();
            }
        });
        initView();
    }
    private void initView(){
        drug_name=(TextView)findViewById(R.id.drug_name);
        dose=(TextView)findViewById(R.id.dose);
        medication_start_time=(TextView)findViewById(R.id.medication_start_time);
        repeat=(TextView)findViewById(R.id.repeat);
        reminder_time=(TextView)findViewById(R.id.reminder_time);
        if(drug!=null){
            drug_name.setText(drug.getName());
            // Dosage and unit are joined with no separator between them.
            dose.setText(drug.getDosage() + drug.getUnit()) ;
            medication_start_time.setText(drug.getStartdate());
            // A null or empty repeat list leaves the repeat view untouched.
            if(drug.getRepeat()!=null&&drug.getRepeat().size()>0){
                // Exactly seven entries are shown as "每天"; any other count lists each entry
                // followed by a comma, e.g. ["Mon","Wed"] gives "每周：Mon,Wed,".
                if(drug.getRepeat().size()==7){
                    repeat.setText("每天");
                }else {
                    List<String> repeatTimes = drug.getRepeat();
                    String selectedStr = "";
                    for (String repeatt : repeatTimes) {
                        selectedStr = selectedStr + repeatt + ",";
                    }
                    repeat.setText("每周：" + selectedStr);
                }
            }
            // Alarm times are joined the same way, including the trailing comma, e.g.
            // ["08:00","20:00"] gives "08:00,20:00,"; a null or empty list leaves the view
            // untouched.
            if(drug.getAlarms()!=null&&drug.getAlarms().size()>0){
                List<String> alarms=drug.getAlarms();
                String alarm_time="";
                for (String alarm :alarms){
                    alarm_time=alarm_time+alarm+",";
                }
                reminder_time.setText(alarm_time);
            }
        }
    }
}
