/*
 * Hosts three glucose views for one patient (records, curve and table) and switches between them
 * with a radio group. It is not a BaseActivity and implements ActivityHandlerInterface itself.
 * User id, name and token live in the "androidClient" shared preferences, and HTTP state is kept
 * in BaseActivity.stateMap under this activity. onCreate builds the title bar, shows the record
 * fragment, then wires the radio group. Each fragment is created on first use, cached in a field
 * and placed in fragment_container by beginTransaction, and RESULT_OK activity results are passed
 * on to every fragment created so far.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.fragment.GlucoseLineChartFragment;
import com.garlalin.doctor.fragment.GlucoseRecordFragment;
import com.garlalin.doctor.fragment.GlucoseTableFragment;
import com.garlalin.doctor.http.HttpState;

public class GlucoseRecordActivity extends FragmentActivity implements ActivityHandlerInterface {
    /**
     * Created in init_date on the thread running onCreate and handed out through getHandler; it is
     * null before that.
     */
    protected Handler handler;
    /**
     * Read from the "patient_id" intent extra, 0 when absent, and exposed through getPatient_id.
     */
    private int patient_id;
    private SharedPreferences sharedPreferences;

    private Button left_btn;
    private TextView title;
    private RadioGroup mRadioGroup;

    private GlucoseRecordFragment mRecordFragment;
    private GlucoseTableFragment mTableFragment;
    private GlucoseLineChartFragment mLineChartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        GarlalinDoctorApplication.getInstance().setAhi(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.glucose_record_layout);
        patient_id = getIntent().getIntExtra("patient_id", 0);
        // The same "androidClient" file backs the user getters and setters below.
        sharedPreferences = getSharedPreferences("androidClient", Context.MODE_PRIVATE);
        title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.glucose_tag);
        left_btn = (Button) findViewById(R.id.left_btn);
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back),
                null,null,null);
        left_btn.setText(R.string.back);
        left_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0){
                finish();
            }
        });
        init_date();
        setupWidgets();
    }

    /**
     * 获得Button控件的drawable属性
     */
    private Drawable getBtnCompoundDrawable(int id) {
        // setCompoundDrawables draws a drawable only within its current bounds, so the bounds are
        // set to the drawable's minimum size here.
        Drawable icon = getResources().getDrawable(id);
        // 这一步必须要做,否则不会显示.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        return icon;
    }

    /**
     * Runs before setupWidgets, so the record fragment is already in place when its radio button
     * is checked.
     */
    private void init_date() {
        handler = new Handler();
        if (null == mRecordFragment) {
            mRecordFragment = new GlucoseRecordFragment();
        }
        beginTransaction(mRecordFragment);
    }

    private void setupWidgets() {
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_record);
        // The button is checked before the listener is attached, so this initial check does not
        // trigger a second replace of the record fragment.
        mRadioGroup.check(R.id.radio_record);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case creates its fragment only once and reuses the cached instance
                // afterwards, so switching back to a tab shows the same fragment object; unknown
                // ids do nothing.
                switch (checkedId) {
                    case R.id.radio_record:
                        if (null == mRecordFragment) {
                            mRecordFragment = new GlucoseRecordFragment();
                        }
                        beginTransaction(mRecordFragment);
                        break;
                    case R.id.radio_curve:
                        if (null == mLineChartFragment) {
                            mLineChartFragment = new GlucoseLineChartFragment();
                        }
                        beginTransaction(mLineChartFragment);
                        break;
                    case R.id.radio_table:
                        if (null == mTableFragment) {
                            mTableFragment = new GlucoseTableFragment();
                        }
                        beginTransaction(mTableFragment);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @SuppressLint("Recycle")
    private void beginTransaction(Fragment newFrag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, newFrag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    @Override
    public int getUser_id() {
        // Returns 0 when no user id has been stored.
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("user_id", 0);
    }

    @Override
    public String getUser_token() {
        // Returns an empty string when no token has been stored.
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("token", "");
    }
    @Override
    public void go_to_login() {

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    @Override
    public HttpState getHttpState() {
        // State is keyed by this activity instance in the shared map, so AddHttpState replaces any
        // earlier entry for it and RemoveHttpState clears it.
        return BaseActivity.stateMap.get(this);
    }

    @Override
    public void AddHttpState(HttpState state) {
        BaseActivity.stateMap.put(this, state);
    }

    @Override
    public void RemoveHttpState() {
        BaseActivity.stateMap.remove(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are forwarded. Each existing fragment gets every one regardless
        // of requestCode, so fragments must check the code themselves, and fragments not yet
        // created get nothing.
        if (resultCode == RESULT_OK) {
            if (mRecordFragment != null) {
                mRecordFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (mTableFragment != null) {
                mTableFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (mLineChartFragment != null) {
                mLineChartFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public String getUser_name()
    {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("user_name", "");
    }

    @Override
    public void setUser_name(String user_name)
    {
        // apply writes to disk in the background, but a getter called right after still sees the
        // new value through the same in-memory preferences.
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putString("user_name", user_name).apply();
    }

    @Override
    public void setUser_token(String user_token)
    {
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putString("token", user_token).apply();
    }

    @Override
    public void setUser_id(int user_id)
    {
        getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putInt("user_id", user_id).apply();
    }
    public int getPatient_id(){
        return patient_id;
    }
}
