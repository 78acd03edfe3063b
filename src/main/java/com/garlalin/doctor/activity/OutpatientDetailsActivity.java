/*
 * Shows one follow-up appointment request and lets the doctor confirm or reject it. The patient,
 * order ids, avatar, name, description and current order state come in through the launching
 * Intent. Pressing a choice sends the action to the outpatient service, and on success the local
 * state is updated and redrawn through showOrderState. Both the title back button and the hardware
 * back key return the latest order state to the caller as the activity result.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.impl.OutpatientDetailsServerImpl;
import com.garlalin.doctor.tool.ImageUtil;

/**
 * 复诊预约申请信息页面
 *
 */
public class OutpatientDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Loaded from the local patient table in initExtra; its uid is passed on when the avatar row
	 * is clicked.
	 */
	private PatientInfo patient;
	private int time_slot_id;
	private int order_id;
	private String patient_avatarUrl;
	private String patient_name;
	private String description;
	private ImageView outpatient_im_state_1;
	private ImageView outpatient_im_state_2;
	/**
	 * Holds one of "applied", "confirmed" or "rejected" as far as showOrderState reacts; any other
	 * value leaves the view unchanged.
	 */
	private String order_state;
	private RadioButton btn_treatment;
	private RadioButton btn_no_treatment;
	private TextView patient_record;
	/**
	 * Target state remembered while a request is in flight and copied into order_state only when
	 * the service reports success.
	 */
	private String httpSelect;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.outpatient_info_layout);

	}

	@Override
	protected void init(Bundle savedInstanceState) {

		setTitleText(R.string.outpatient_appointment);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackResultIntent();
				finish();
			}
		});
		// Extras must be read before initView, because initView displays the avatar, name and
		// description taken from them.
		initExtra();
		initView();
	}

	/**
	 * 初始化Intent传入的参数
	 */
	private void initExtra() {
		Intent intent = getIntent();
		// A missing extra yields id 0, which is still passed to the database lookup.
		int patient_id = intent.getIntExtra("patient_id", 0);
		patient = PatientDBHelper.getPatient(getUser_name(),
				patient_id, getCurrentActivity());
		this.order_state = intent.getStringExtra("order_state");
		this.time_slot_id = intent.getIntExtra("time_slot_id", 0);
		this.order_id = intent.getIntExtra("order_id", 0);
		this.patient_avatarUrl = intent.getStringExtra("patient_avatarUrl");
		this.patient_name = intent.getStringExtra("patient_name");
		this.description = intent.getStringExtra("description");

	}

	private void initView() {
		btn_treatment = (RadioButton) findViewById(R.id.btn_treatment);
		btn_treatment.setOnClickListener(this);
		btn_no_treatment = (RadioButton) findViewById(R.id.btn_no_treatment);
		btn_no_treatment.setOnClickListener(this);
		// 点击患者信息
		findViewById(R.id.layout_avatar_userinfo).setOnClickListener(this);
		ImageView avatar = (ImageView) findViewById(R.id.patient_avatar);
		ImageUtil.setDoctorAvatar(OutpatientDetailsActivity.this,
				patient_avatarUrl, avatar);
		outpatient_im_state_1 = (ImageView) findViewById(R.id.outpatient_im_state_1);
		outpatient_im_state_2 = (ImageView) findViewById(R.id.outpatient_im_state_2);
		findViewById(R.id.outpatient_im_state_2);
		TextView patient_name = (TextView) findViewById(R.id.patient_name);
		patient_name.setText(this.patient_name);
		patient_record = (TextView) findViewById(R.id.patient_record);
		patient_record.setText(this.description);
		showOrderState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing here repeats the work of initView, so the circles and buttons are set again
		// each time the activity returns to the foreground.
		showOrderState();
	}

	/**
	 * 设置光标的跑动位置
	 */
	private void showOrderState() {
		// In "applied" only the first circle lights and both choices stay clickable. "confirmed"
		// and "rejected" light both circles, lock both buttons and check the matching one.
		if ("applied".equals(order_state)) {
			// 申请中
			setTopCircleBright();
			btn_no_treatment.setClickable(true);
			btn_treatment.setClickable(true);
		}
		if ("confirmed".equals(order_state)) {
			// 同意申请
			setEveryCircleBright();
			btn_no_treatment.setClickable(false);
			btn_treatment.setClickable(false);
			btn_treatment.setChecked(true);
		}
		if ("rejected".equals(order_state)) {
			// 拒绝申请
			setEveryCircleBright();
			btn_no_treatment.setClickable(false);
			btn_treatment.setClickable(false);
			btn_no_treatment.setChecked(true);
		}

	}

	/**
	 * 获取门诊接口实例
	 */
	private OutpatientDetailsServerImpl getOutpatientInstance() {
		return OutpatientDetailsServerImpl
				.getInstance(getCurrentActivity());
	}

	/**
	 * Maps the action "confirm" to state "confirmed" and "reject" to "rejected", then sends the
	 * action with order_id and time_slot_id.
	 */
	private void setOupatientUpdate(String any) {
		if ("confirm".equals(any)) {
			httpSelect = "confirmed";
		}
		if ("reject".equals(any)) {
			httpSelect = "rejected";
		}
		OutpatientDetailsServerImpl.OutpatientDetailsReq out = new OutpatientDetailsServerImpl.OutpatientDetailsReq();
		out.setAction(any);
		out.setOrder_id(order_id);
		out.setTime_slot_id(time_slot_id);
		getOutpatientInstance().setOutpatient(out, new BaseCall<String>() {

			@Override
			public void success(String resp) {
				// On error the state is left as it was, so the screen keeps showing the old stage.
				order_state = httpSelect;
				showOrderState();

			}

			@Override
			public void error(String resp) {
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_avatar_userinfo:
			Intent intent = new Intent(this, PatientDetailActivity.class);
			intent.putExtra("patient_id", patient.getUid());
			startActivity(intent);
			break;
		case R.id.btn_treatment:
			setOupatientUpdate("confirm");
			break;
		case R.id.btn_no_treatment:
			setOupatientUpdate("reject");
			break;
		default:
			break;
		}

	}

	/**
	 * 第一个圈亮
	 */
	private void setTopCircleBright() {
		outpatient_im_state_1.setPressed(true);
	}

	/**
	 * 底部的圈亮
	 */
	private void setBottomCircleBright() {
		outpatient_im_state_2.setPressed(true);
	}

	/**
	 * 全亮
	 */
	private void setEveryCircleBright() {
		setTopCircleBright();
		setBottomCircleBright();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a press is handled, so holding the key does not finish the
		// activity twice.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setBackResultIntent();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setBackResultIntent() {
		Intent intent = new Intent();
		// The caller reads the result under "return_order_state". It is the value after any
		// successful confirm or reject, otherwise the state passed in.
		intent.putExtra("return_order_state", order_state);
		setResult(RESULT_OK, intent);
	}
}
