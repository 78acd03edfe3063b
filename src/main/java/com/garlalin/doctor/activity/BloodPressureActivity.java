/*
 * Shows three blood-pressure views (schedule, chart and record) for the patient id passed in the
 * intent, switching between them with a radio group that replaces one fragment container. The
 * activity registers itself with the application as its ActivityHandlerInterface and implements
 * that interface directly. User id, name and token are read and written in the "androidClient"
 * shared preferences. Request state is kept in BaseActivity's static stateMap, keyed by this
 * activity.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.garlalin.doctor.fragment.BloodPressureChartFragment;
import com.garlalin.doctor.fragment.BloodPressureRecordFragment;
import com.garlalin.doctor.fragment.BloodPressureScheduleFragment;
import com.garlalin.doctor.http.HttpState;

/**
 * 血压界面
 * 
 * 
 */
public class BloodPressureActivity extends FragmentActivity implements ActivityHandlerInterface {
	// 传入的病人ID
	private int patient_id;
	
	// 血压日程
	private BloodPressureScheduleFragment bloodPressureScheduleFragment;
	// 血压图表
	private BloodPressureChartFragment bloodPressureChartFragment;
	// 血压记录
	private BloodPressureRecordFragment bloodPressureRecordFragment;
	// 切换的单选按钮组
	private RadioGroup blood_pressure_raiod_group;
	// titlebar
	private TextView title;
	private Button left_btn;
	// handler;
	protected Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, so the application points at this activity from the
		// start of its creation.
		GarlalinDoctorApplication
		.getInstance().setAhi(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blood_pressure_layout);
		//接收传过来的病人ID
		patient_id = getIntent().getIntExtra("patient_id", 0);
		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.blood_pressure);
		
		left_btn = (Button) findViewById(R.id.left_btn);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back), null, null, null);
		left_btn.setText(R.string.back);
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BloodPressureActivity.this.finish();
			}
		});

		// 初始化数据
		init_date();

		setupWidgets();
	}

	/**
	 * setCompoundDrawables draws using the drawable's bounds, so bounds are set to its minimum
	 * size first, or it would not appear.
	 */
	private Drawable getBtnCompoundDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * 初始化数据
	 */
	private void init_date() {
		// Created here and returned by getHandler, which returns null before init_date runs.
		handler = new Handler();
		// 默认初使化血压日程
		if (bloodPressureScheduleFragment == null) {
			bloodPressureScheduleFragment = new BloodPressureScheduleFragment();
		}
		beginTransaction(bloodPressureScheduleFragment);
	}

	private void setupWidgets() {
		blood_pressure_raiod_group = (RadioGroup) findViewById(R.id.blood_pressure_raiod_group);
		// check runs before the listener is attached, so selecting the default tab does not start
		// a second transaction on top of init_date's.
		blood_pressure_raiod_group.check(R.id.blood_pressure_diary);
		blood_pressure_raiod_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Each fragment is created on first selection and kept in its field, so
						// switching back reuses the same instance.
						switch (checkedId) {
						case R.id.blood_pressure_diary:
							if (bloodPressureScheduleFragment == null) {
								bloodPressureScheduleFragment = new BloodPressureScheduleFragment();
							}

							beginTransaction(bloodPressureScheduleFragment);
							break;
						case R.id.blood_pressure_chart:
							if (bloodPressureChartFragment == null) {
								bloodPressureChartFragment = new BloodPressureChartFragment();
							}

							beginTransaction(bloodPressureChartFragment);
							break;
						case R.id.blood_pressure_record:
							if (bloodPressureRecordFragment == null) {
								bloodPressureRecordFragment = new BloodPressureRecordFragment();
							}

							beginTransaction(bloodPressureRecordFragment);
							break;
						default:
							break;
						}
					}
				});
	}

	@SuppressLint("Recycle")
	private void beginTransaction(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Allowing state loss lets the switch commit even after state has been saved, at the risk
		// that the change is lost on restore.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 获取用户ID，
	 */
	@Override
	public int getUser_id() {
		// Returns 0 when no id is stored; getUser_token and getUser_name return "" in the same
		// case.
		return getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getInt("user_id", 0);
	}

	/**
	 * 获取用户令牌
	 */
	@Override
	public String getUser_token() {
		return getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getString("token", "");
	}

	/**
	 * 不跳转登录页面
	 */
	@Override
	public void go_to_login() {
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 获取当前Activity
	 */
	@Override
	public Activity getCurrentActivity() {
		return this;
	}

	@Override
	public HttpState getHttpState() {
		// stateMap is static and shared with BaseActivity; entries are keyed by this activity
		// instance and removed by RemoveHttpState.
		return BaseActivity.stateMap.get(this);
	}

	/**
	 * 记录请求状态
	 */
	@Override
	public void AddHttpState(HttpState httpState) {
		BaseActivity.stateMap.put(this, httpState);
	}

	/**
	 * 清除请求状态
	 */
	@Override
	public void RemoveHttpState() {
		BaseActivity.stateMap.remove(this);
	}

	@Override
	public String getUser_name() {
		return getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getString("user_name", "");
	}

	@Override
	public void setUser_name(String user_name) {
		// commit writes synchronously on the calling thread; its success result is not checked.
		getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).edit().putString("user_name", user_name).commit();
	}

	@Override
	public void setUser_token(String user_token) {
		getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).edit().putString("token", user_token).commit();
	}

	@Override
	public void setUser_id(int user_id) {
		getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).edit().putInt("user_id", user_id).commit();
	}

	public int getPatient_id() {
		return patient_id;
	}
}
