/*
 * Hosts a breathing-device patient's records as two swappable fragments: a calendar-style record
 * view and a line-chart view, chosen by a radio group and shown in one container. The activity
 * extends FragmentActivity, so it implements ActivityHandlerInterface itself. It registers itself
 * with the application, keeps its own Handler, reads and writes the session user id, name and
 * token in the "androidClient" shared preferences, and uses BaseActivity's static HTTP state map
 * keyed by this instance. Results from started activities are passed on to whichever fragments
 * have been created.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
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
import com.garlalin.doctor.fragment.BreathLineRecordsFragment;
import com.garlalin.doctor.fragment.BreathRecordsFragment;
import com.garlalin.doctor.http.HttpState;

/**
 * 睡眠呼吸设备列表
 * 
 */
public class SleepBreathListActivity extends FragmentActivity implements ActivityHandlerInterface  {
	private SharedPreferences sharedPreferences;

	private TextView title;
	private Button left_btn;

	protected Handler handler;
	
	//日历
	private RadioGroup mRadioGroup;
	private BreathRecordsFragment mRecordFragment;
	private BreathLineRecordsFragment mLineChartFragment;

	private boolean isBindBreathDevice;
	private int patient_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration happens before super.onCreate, so anything reaching this activity through
		// the application during the super call already finds it.
		GarlalinDoctorApplication.getInstance().setAhi(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep_breath_list_layout);
		isBindBreathDevice = getIntent().getBooleanExtra("is_bind_device", false);
		// patient_id falls back to 0 when the caller passes none, and getPatient_id returns it as
		// read.
		patient_id = getIntent().getIntExtra("patient_id", 0);
		sharedPreferences = getSharedPreferences("androidClient", Activity.MODE_PRIVATE);

		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.breathing_machine);
		left_btn = (Button) findViewById(R.id.left_btn);
		left_btn.setVisibility(View.VISIBLE);
		// setCompoundDrawables draws only drawables that already have bounds, which
		// getBtnCompoundDrawable supplies.
		left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back),null, null, null);
		left_btn.setText(R.string.back);
		left_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init_date();
		setupWidgets();
	}

	/**
	 * @Title: getBtnCompoundDrawable
	 * @Description: 设置按钮背景图片
	 * @param id
	 * @return Drawable 返回类型
	 */
	private Drawable getBtnCompoundDrawable(int id) {
		Drawable icon = getResources().getDrawable(id);
		// The bounds use the drawable's minimum size, so the icon is drawn at its natural size
		// beside the text.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		return icon;
	}

	/**
	 * 初始化列数据
	 */
	private void init_date() {
		// The Handler is created on the UI thread before the first fragment is committed, so
		// getHandler returns a non-null value once fragments run.
		handler = new Handler();
		// Fragments are created lazily and then cached, so switching tabs reuses the same instance
		// and onActivityResult can still reach it.
		if (mRecordFragment == null) {
			mRecordFragment = new BreathRecordsFragment();
		}
		beginTransaction(mRecordFragment);
	}
	
	
	/**
	 * 初始化控件
	 */
	private void setupWidgets(){
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_record);
		// The initial check is made before the listener is attached, so it starts no second
		// transaction; init_date has already shown the record fragment.
		mRadioGroup.check(R.id.radio_record);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.radio_record: // 日历
							if (mRecordFragment == null) {
								mRecordFragment = new BreathRecordsFragment();
							}
							beginTransaction(mRecordFragment);
							break;
						case R.id.radio_table: // 查看曲线
							if (mLineChartFragment == null) {
								mLineChartFragment = new BreathLineRecordsFragment();
							}
							beginTransaction(mLineChartFragment);
							break;
						// Any unexpected id falls back to the calendar view.
						default:
							if (mRecordFragment == null) {
								mRecordFragment = new BreathRecordsFragment();
							}
							beginTransaction(mRecordFragment);
							break;
						}
					}
				});
	}
	
	private void beginTransaction(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace removes whatever fragment is in the container. Nothing is added to the back
		// stack, so Back leaves the activity instead of undoing a tab switch.
		transaction.replace(R.id.fragment_container, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Unlike commit, this does not throw if the activity state has already been saved, but
		// such a switch can be lost when the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public int getUser_id() {
		// Returns 0 when no user id is stored, and getUser_name and getUser_token return "".
		return getSharedPreferences("androidClient", Activity.MODE_PRIVATE).getInt("user_id", 0);
	}
	
	public int getPatient_id() {
		return patient_id;
	}

	@Override
	public String getUser_token() {
		return getSharedPreferences("androidClient", Activity.MODE_PRIVATE).getString("token", "");
	}
	
	/**
	 * This activity does nothing when asked to go to login.
	 */
	@Override
	public void go_to_login() {

	}

	@Override
	public Handler getHandler() {
		return this.handler;
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}
	
	@Override
	public HttpState getHttpState() {
		// Returns null until AddHttpState has stored a state for this instance.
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
		// Only RESULT_OK results are passed on. Both fragments get them if they exist, even the
		// one not currently shown.
		if(Activity.RESULT_OK == resultCode){
			if(mRecordFragment!=null){
				mRecordFragment.onActivityResult(requestCode, resultCode, data);
			}
			if(mLineChartFragment != null){
				mLineChartFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public String getUser_name() {
		return getSharedPreferences("androidClient", Activity.MODE_PRIVATE).getString("user_name", "");
	}
	
	@Override
	public void setUser_name(String user_name) {
		
		// commit() writes synchronously on the calling thread and returns only after the write.
		getSharedPreferences("androidClient", Activity.MODE_PRIVATE).edit().putString("user_name", user_name).commit();
	}

	@Override
	public void setUser_token(String user_token) {
		getSharedPreferences("androidClient", Activity.MODE_PRIVATE).edit().putString("token", user_token).commit();
	}

	@Override
	public void setUser_id(int user_id) {
		getSharedPreferences("androidClient", Activity.MODE_PRIVATE).edit().putInt("user_id", user_id).commit();
	}
}
