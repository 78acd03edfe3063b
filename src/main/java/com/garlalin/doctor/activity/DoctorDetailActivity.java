/*
 * Shows one doctor's profile screen. init reads doctor_id and doctor_name from the launching
 * Intent, binds the views, then loadData requests "doctors/{id}/detail". When the response has
 * success 0 and a data object, Gson maps that object into userInfo and initData fills every view
 * from it. initData also switches the service panels through setServicesStatus and wires the
 * schedule row to open CallInfoShowActivity. The description arrow and initData share max_length,
 * which decides whether the text is collapsed or expanded. A RESULT_OK return for request code
 * Gift closes this screen with RESULT_OK as well.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CallInfoBean;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.bean.ServicesProjectInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageControlHelp;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetailActivity extends BaseActivity {

	private CircularImage doctor_img;
	private TextView doctor_name;
	private TextView doctor_level;
	private TextView doctor_dept_title;
	private TextView patient_count;
	private TextView dianzan_count;
	private TextView call_info;
	private RelativeLayout call_info_layout;
	private TextView doctor_info_content;
	private TextView graphic_consultation_price;
	private TextView telephone_consultation_price;
	private TextView appointment_add;
	// 专家简介下拉按钮
	private ImageView info_arrow_down;
	// 专家简介行数
	private int max_length = 6;
	// 专家详情
	private DoctorDetail userInfo;
	// 图文咨询
	private LinearLayout graphic_consultation;
	// 电话咨询
	private LinearLayout telephone_consultation;
	// 预约
	private LinearLayout appointment;
	// 医生id
	private int id;
	// 医生姓名参数
	private String name;
	/**
	 * Request code checked in onActivityResult; only a RESULT_OK return carrying this code closes
	 * the screen.
	 */
	private static final int Gift = 13;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.doctor_detail_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A missing extra gives 0, which still goes into the request path as "doctors/0/detail".
		id = intent.getIntExtra("doctor_id", 0);
		name = intent.getStringExtra("doctor_name");
		initView();
		// The title comes from the extra only when it is non-empty; otherwise initData sets it
		// from the name in the response.
		if (name != null && !name.equals("")) {
			setTitleText(name);
		}
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadData();
	}

	private void loadData() {
		HttpTask task = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onEnd(HttpResult result) {
				// A null result or a result without a JSON body is dropped with no message to the
				// user.
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					JSONObjectProxy data = json
							.getJSONObjectOrNull("data");
					// Only success 0 together with a data object counts as a valid profile; any
					// other combination shows the server's message as a toast.
					if (success == 0 && data != null) {
						Gson gson = new GsonBuilder().serializeNulls().create();
						// userInfo must be filled before initData runs, because initData reads
						// every displayed field from it.
						userInfo = gson.fromJson(data.toString(),
								DoctorDetail.class);

						initData();
					} else {
						Toast.makeText(DoctorDetailActivity.this
								.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();

					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null) {
					// Only error code 101 produces a toast; any other error code leaves the screen
					// as it is, with no feedback.
					if (error.getErrorCode() == 101) {
						// 网络错误
						Toast.makeText(DoctorDetailActivity.this
								.getCurrentActivity(), "网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// 创建HttpSetting并设置请求参数
		HttpSetting setting = new HttpSetting();
		// The doctor id is spliced into the path, e.g. id 42 gives "doctors/42/detail" under the
		// base URL.
		setting.setFunctionId("doctors/" + id + "/" + "detail");
		setting.setUrl("https://api.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setHttp_type(1);
		// 执行Task
		task.executes(setting);
	}

	private void initView() {
		doctor_img = (CircularImage) findViewById(R.id.doctor_avatar_img);
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		doctor_level = (TextView) findViewById(R.id.doctor_level);
		doctor_dept_title = (TextView) findViewById(R.id.doctor_department_title);
		patient_count = (TextView) findViewById(R.id.patient_count);
		dianzan_count = (TextView) findViewById(R.id.dianzan_count);
		call_info = (TextView) findViewById(R.id.call_info);
		doctor_info_content = (TextView) findViewById(R.id.doctor_info_content);
		graphic_consultation_price = (TextView) findViewById(R.id.graphic_consultation_price);
		telephone_consultation_price = (TextView) findViewById(R.id.telephone_consultation_price);
		appointment_add = (TextView) findViewById(R.id.appointment_add);
		info_arrow_down = (ImageView) findViewById(R.id.info_arrow_down);

		// Toggle trace: with 10 lines and max_length 6, 10 > 6 expands to 10 lines and sets
		// max_length to 10, so the next tap sees 10 > 10 as false and collapses back to 6.
		info_arrow_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (doctor_info_content.getLineCount() > max_length) {
					// getLineCount()用于获取行数
					doctor_info_content.setMaxLines(doctor_info_content
							.getLineCount());
					max_length = doctor_info_content.getLineCount();
					info_arrow_down.setImageResource(R.drawable.arrow_up);
				} else {
					doctor_info_content.setMaxLines(6);
					max_length = 6;
					info_arrow_down.setImageResource(R.drawable.arrow_down);
				}
			}
		});
		// Looked up here because initData later either hides this row or attaches its click
		// listener to it.
		call_info_layout = (RelativeLayout) findViewById(R.id.call_info_layout);
	}

	/**
	 * 初始化专家信息
	 */
	private void initData() {
		// The three service panels are looked up here rather than in initView; setServicesStatus
		// needs them assigned before it runs.
		graphic_consultation = (LinearLayout) findViewById(R.id.graphic_consultation);
		telephone_consultation = (LinearLayout) findViewById(R.id.telephone_consultation);
		appointment = (LinearLayout) findViewById(R.id.appointment);
		// Without a services list the panels keep the visibility set in the layout.
		if (userInfo != null && userInfo.getServices_status() != null) {
			// 根据医生提供的服务设置显示
			setServicesStatus();
		}

		ImageControlHelp ich = new ImageControlHelp(
				DoctorDetailActivity.this);

		// The default photo is shown when the avatar cannot be displayed.
		ich.showImageOrDefault(doctor_img, userInfo.getAvatar_url(),
				R.drawable.default_user_photo);

		if (userInfo != null) {
			doctor_name
					.setText(userInfo.getName() != null ? userInfo.getName()
							: "");
			// Fallback title when no name extra was given: the trimmed doctor name from the
			// response, or "" when the response has no name.
			if (name == null || (name != null && name.equals(""))) {
				setTitleText(doctor_name.getText().toString().trim());
			}
			doctor_level
					.setText(userInfo.getLevel() != null ? userInfo.getLevel()
							: "");
			doctor_dept_title
					.setText(userInfo.getDepartment() != null ? userInfo
							.getDepartment() : "");
			dianzan_count.setText(String.valueOf(userInfo.getLikes_count()));

			// A null or whitespace-only description is replaced by hospital, department and name
			// joined together, followed by "医生".
			if (userInfo.getDescription() == null
					|| "".equals(userInfo.getDescription().trim())) {
				doctor_info_content.setText(userInfo.getHospital()
						+ userInfo.getDepartment() + userInfo.getName() + "医生");
			} else {
				doctor_info_content.setText(userInfo.getDescription());
			}

			// The arrow appears only when the description is longer than max_length lines, e.g. 8
			// lines against 6 shows it and 4 lines hides it.
			if (doctor_info_content.getLineCount() > max_length) {
				info_arrow_down.setVisibility(View.VISIBLE);
			} else {
				info_arrow_down.setVisibility(View.GONE);
			}
			// A negative patient count is shown as 0, e.g. -3 is shown as "0".
			patient_count.setText(String
					.valueOf(userInfo.getPatient_count() > 0 ? userInfo
							.getPatient_count() : 0));
			// Only the first schedule entry is summarised, as weekday plus duration plus "...";
			// with no entries but a non-empty memo the row stays visible with empty text; with
			// neither, the row is hidden.
			if (userInfo.getCall_informations() != null
					&& userInfo.getCall_informations().size() > 0) {

				call_info.setText(userInfo.getCall_informations().get(0)
						.getWeekday()
						+ userInfo.getCall_informations().get(0).getDuration()
						+ "...");
			} else if (userInfo.getCi_memo() != null
					&& !userInfo.getCi_memo().equals("")) {
				call_info.setText("");
			} else {
				call_info_layout.setVisibility(View.GONE);
			}
			graphic_consultation_price
					.setText(userInfo.getIm_price() == null ? "" : userInfo
							.getIm_price());
			telephone_consultation_price
					.setText(userInfo.getPhone_price() == null ? ""
							: userInfo.getPhone_price());
			appointment_add.setText(userInfo.isHas_bookings() ? "" : "");

			// Each schedule entry is wrapped in a CallInfoBean so the list can travel as a
			// Parcelable ArrayList extra; the list is final so the click listener can capture it.
			final ArrayList<CallInfoBean> call_infos = new ArrayList<CallInfoBean>();
			if (userInfo.getCall_informations() != null) {
				for (int i = 0; i < userInfo.getCall_informations().size(); i++) {
					CallInfoBean infoBean = new CallInfoBean();
					infoBean.setCallInfomation(userInfo.getCall_informations().get(
							i));
					call_infos.add(infoBean);
				}
			}
			// Opens the schedule detail screen with the memo and change log, each replaced by ""
			// when null, plus the wrapped schedule list.
			call_info_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getCurrentActivity(),
							CallInfoShowActivity.class);
					String ci_info = "";
					if (userInfo.getCi_memo() == null) {
						ci_info = "";
					} else {
						ci_info = userInfo.getCi_memo();
					}
					intent.putExtra("ci_memo", ci_info);
					intent.putExtra(
							"ci_memo_change_log",
							userInfo.getCi_memo_change_log() == null ? ""
									: userInfo.getCi_memo_change_log());
					intent.putParcelableArrayListExtra("call_informations",
							call_infos);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 根据医生提供的服务设置显示
	 */
	private void setServicesStatus() {
		// Maps service keys to panels: "im" to graphic consultation, "phone" to telephone,
		// "booking" to appointment; unknown keys are skipped, and a later entry with the same key
		// overrides an earlier one.
		List<ServicesProjectInfo> statusInfos = userInfo.getServices_status();
		for (int i = 0; i < statusInfos.size(); i++) {
			LinearLayout layout = null;
			if (statusInfos.get(i).getService().equals("im")) {
				layout = graphic_consultation;
			} else if (statusInfos.get(i).getService().equals("phone")) {
				layout = telephone_consultation;
			} else if (statusInfos.get(i).getService().equals("booking")) {
				layout = appointment;
			}
			if (layout == null) {
				continue;
			}
			// An enabled service shows its panel; a disabled one removes it from the layout with
			// GONE.
			layout.setVisibility(statusInfos.get(i).isEnable() ? View.VISIBLE
					: View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both the request code and RESULT_OK must match; the returned Intent carries no extras,
		// and super still runs after finish.
		if (resultCode == RESULT_OK && Gift == requestCode) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
