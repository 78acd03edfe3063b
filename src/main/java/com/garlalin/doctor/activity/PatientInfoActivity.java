/*
 * Shows one patient's profile to a doctor and links to that patient's chat, records, plan, cases,
 * groups, consultations, chart and notes screens. The patient arrives as a parcelable intent
 * extra. init consumes any stored "new_status" row, and then initView binds the views, fills them
 * once from the patient and wires the click handlers. Each onResume runs setUpdateView, which
 * reloads the patient from the local database and shows an update badge for each stored status
 * row; three of the detail handlers delete their status row before leaving, so that badge is gone
 * on return. Back returns RESULT_OK only when init found a new status, and the free-call button
 * posts a call request and shows a confirmation dialog.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.PatientStatusInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.bean.UserInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientStatusDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.util.List;

@Deprecated
public class PatientInfoActivity extends BaseActivity {

	private CircularImage patient_avatar;
	private TextView patient_name;
	private TextView patient_comment;
	private TextView patient_gender;
	private TextView patient_yyid;
	private TextView patient_age;
	private TextView patient_weight;
	private TextView patient_height;
	private Button send_message;
	private Button free_call;
	/**
	 * Source of every value shown on screen and of the uid handed to each detail screen.
	 */
	private PatientInfo patient;
	private TextView glucose_records;
	private TextView health_records;
	private TextView control_objective;
	private TextView medication_plan;
	private TextView consultation_doctors;
	private TextView group_information;
	private TextView case_details;
	private TextView glucose_records_update;
	private TextView health_records_update;
	private TextView case_update;
	private TextView medication_plan_update;
	private TextView consultation_doctors_update;
	private TextView tags_list;
	/**
	 * Joined tag titles, filled only by setPatientView; that runs once per init, right after this
	 * is created, so it always starts empty.
	 */
	private StringBuilder tags;

	/**
	 * True when init found and removed a "new_status" row; both back paths then return RESULT_OK
	 * so the caller can react.
	 */
	private boolean change_flag;
	private TextView patient_chart;

	private LinearLayout remark_layout;
	/**
	 * A constant variable, so it can serve as the case label in onActivityResult.
	 */
	private final int remark_requestCode = 2;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_info_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		change_flag = false;
		tags = new StringBuilder();
		patient = (PatientInfo) getIntent().getParcelableExtra("patient");
		if (patient != null && patient.getName() != null) {
			setTitleText(patient.getName());
			PatientStatusInfo new_status = PatientStatusDBHelper.getPatientStatus(getUser_name(), patient.getUid(),
					"new_status", getCurrentActivity());
			// Reading and then deleting the row means the flag is raised only on the first visit
			// after the status was stored.
			if (new_status != null) {
				change_flag = true;
				PatientStatusDBHelper.deletePatientStatus(getUser_name(), patient.getUid(), "new_status",
						getCurrentActivity());
			}
		}

		// The title-bar back button mirrors onKeyDown: it sets an empty RESULT_OK intent only when
		// change_flag is set, and otherwise finishes without setting a result.
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (change_flag) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		initView();
	}

	private void initView() {
		patient_avatar = (CircularImage) findViewById(R.id.patient_avatar);
		patient_name = (TextView) findViewById(R.id.patient_name);
		patient_comment = (TextView) findViewById(R.id.patient_comment);
		remark_layout = (LinearLayout) findViewById(R.id.remark_layout);
		patient_yyid = (TextView) findViewById(R.id.patient_yyid);
		patient_gender = (TextView) findViewById(R.id.patient_gender);
		patient_age = (TextView) findViewById(R.id.patient_age);
		patient_weight = (TextView) findViewById(R.id.patient_weight);
		patient_height = (TextView) findViewById(R.id.patient_height);
		send_message = (Button) findViewById(R.id.send_message);
		free_call = (Button) findViewById(R.id.free_call);
		control_objective = (TextView) findViewById(R.id.control_objective);
		glucose_records = (TextView) findViewById(R.id.glucose_records);
		medication_plan = (TextView) findViewById(R.id.medication_plan);
		health_records = (TextView) findViewById(R.id.health_records);
		group_information = (TextView) findViewById(R.id.group_information);
		case_details = (TextView) findViewById(R.id.case_details);
		consultation_doctors = (TextView) findViewById(R.id.consultation_doctors);
		glucose_records_update = (TextView) findViewById(R.id.glucose_records_update);
		health_records_update = (TextView) findViewById(R.id.health_records_update);
		case_update = (TextView) findViewById(R.id.case_update);
		medication_plan_update = (TextView) findViewById(R.id.medication_plan_update);
		consultation_doctors_update = (TextView) findViewById(R.id.consultation_doctors_update);
		patient_chart = (TextView) findViewById(R.id.patient_chart);
		tags_list = (TextView) findViewById(R.id.tags_list);
		// Both fill steps need the views looked up above; the handlers wired after them read
		// patient only when clicked.
		showPatientCahrt();
		setPatientView();
		send_message.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Chat opens only for a positive uid with a messaging account, and otherwise the
				// tap does nothing. The doctor's own avatar comes from the stored row for the
				// signed-in user name.
				if (patient != null && patient.getUid() > 0 && patient.getEasemob_account() != null) {
					Intent intent = new Intent(getCurrentActivity(), ChatActivity.class);
					intent.putExtra("patient_id", patient.getUid());
					intent.putExtra("patient_account", patient.getEasemob_account());
					intent.putExtra("patient_name", patient.getName());
					intent.putExtra("patient_avator", patient.getAvatar_url());
					intent.putExtra("my_avator", UserDBHelper.getUser(getUser_name(), getCurrentActivity())
							.getAvatar_url());
					intent.putExtra("chat_type", 1);
					// CLEAR_TOP reuses an existing ChatActivity in the task and drops the
					// activities above it instead of stacking another chat.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		free_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog appears right away without waiting for the call request, whose
				// outcome is reported later by toast.
				free_call();
				showDialog();
			}
		});
		control_objective.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), HealthContentActivity.class);
				intent.putExtra("fun", "patients/" + patient.getUid() + "/profiles//target");
				intent.putExtra("read", false);
				intent.putExtra("title", getResources().getString(R.string.control_objective));
				startActivity(intent);
			}
		});
		glucose_records.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		medication_plan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting the status first means setUpdateView, run through onResume on return,
				// no longer shows this screen's badge.
				PatientStatusDBHelper.deletePatientStatus(getUser_name(), patient.getUid(), "medication_plan_status",
						getCurrentActivity());
				Intent intent = new Intent(getCurrentActivity(), MedicationSolutionActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				startActivity(intent);
			}
		});
		health_records.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same badge-clearing step as the medication plan handler, here for record_status.
				PatientStatusDBHelper.deletePatientStatus(getUser_name(), patient.getUid(), "record_status",
						getCurrentActivity());
				Intent intent = new Intent(getCurrentActivity(), HealthRecordsActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				startActivity(intent);
			}
		});
		group_information.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), PatientGroupActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				startActivity(intent);
			}
		});
		case_details.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same badge-clearing step, for case_status, before opening the case list with the
				// patient's name.
				PatientStatusDBHelper.deletePatientStatus(getUser_name(), patient.getUid(), "case_status",
						getCurrentActivity());
				Intent intent = new Intent(getCurrentActivity(), CaseListActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				intent.putExtra("patient_name", patient.getName());
				startActivity(intent);
			}
		});
		consultation_doctors.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), ConsultationDiscussionActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				startActivity(intent);
			}
		});
		patient_chart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), PatientChatActivity.class);
				intent.putExtra("patient_id", patient.getUid());
				startActivity(intent);
			}
		});
		remark_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), FillInTheNotesActivity.class);
				intent.putExtra("remark", patient.getComment());
				intent.putExtra("patient_id", patient.getUid());
				// Request code 2 routes the result to onActivityResult, which shows the returned
				// remark.
				startActivityForResult(intent, remark_requestCode);
			}
		});
	}

	/**
	 * Hides the chart entry unless the stored user's role is exactly "leader"; a null role also
	 * hides it. INVISIBLE keeps its space in the layout.
	 */
	private void showPatientCahrt() {
		UserInfo u = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		String Role = u.getRole();
		if (!"leader".equals(Role)) {
			patient_chart.setVisibility(View.INVISIBLE);
		}
	}

	private void setPatientView() {
		if (patient != null) {
			// A null or empty URL goes straight to the default photo; otherwise the loader is
			// given the same default photo resource as well.
			if (patient.getAvatar_url() != null && !"".equals(patient.getAvatar_url())) {
				ImageLoader loader = new ImageLoader(getCurrentActivity());
				loader.displayImage(patient_avatar, patient.getAvatar_url(), null, R.drawable.default_user_photo);
			} else {
				patient_avatar.setImageResource(R.drawable.default_user_photo);
			}
			patient_name.setText(patient.getName());
			patient_yyid.setText(patient.getYyid());
			// Missing gender, age, height or weight show "--" with the same unit suffix, so each
			// field keeps its usual form.
			if (patient.getGender() != null) {
				patient_gender.setText(patient.getGender());
			} else {
				patient_gender.setText("--");
			}
			if (patient.getAge() != null) {
				patient_age.setText(patient.getAge() + "岁");
			} else {
				patient_age.setText("--岁");
			}
			if (patient.getHeight() != null) {
				patient_height.setText(patient.getHeight() + "cm");
			} else {
				patient_height.setText("--cm");
			}
			if (patient.getWeight() != null) {
				patient_weight.setText(patient.getWeight() + "kg");
			} else {
				patient_weight.setText("--kg");
			}
			// A null comment or tag list leaves the layout's own text in place.
			if (patient.getComment() != null) {
				patient_comment.setText(patient.getComment());
			}
			if (patient.getTags() != null) {
				List<TagsInfo> tag_data = patient.getTags();
				// The separator goes only between titles: titles A, B, C give "A、 B、 C", a single
				// title gets none, and an empty list sets empty text.
				for (int i = 0; i < tag_data.size(); i++) {
					tags.append(tag_data.get(i).getTitle());
					if (i < tag_data.size() - 1) {
						tags.append("、 ");
					}
				}
				tags_list.setText(tags.toString().trim());
			}

		}
	}

	/**
	 * All five badges are hidden first, so a badge shows only while a matching status row still
	 * exists; status types other than the five below show nothing.
	 */
	private void setUpdateView() {
		case_update.setVisibility(View.GONE);
		glucose_records_update.setVisibility(View.GONE);
		health_records_update.setVisibility(View.GONE);
		medication_plan_update.setVisibility(View.GONE);
		consultation_doctors_update.setVisibility(View.GONE);
		// The intent copy is replaced by the stored row when one exists, and later clicks use it.
		PatientInfo stored = patient == null ? null
				: PatientDBHelper.getPatient(getUser_name(), patient.getUid(), PatientInfoActivity.this);
		if (stored != null) {
			patient = stored;
		}
		if (patient != null) {
			List<PatientStatusInfo> patient_status_list = PatientStatusDBHelper.getPatientStatuss(getUser_name(),
					patient.getUid(), getCurrentActivity());
			if (patient_status_list != null && patient_status_list.size() > 0) {
				// Several rows of one type just set the same view visible again.
				for (PatientStatusInfo status : patient_status_list) {
					if ("case_status".equals(status.getStatus_type())) {
						case_update.setVisibility(View.VISIBLE);
					} else if ("opinion_status".equals(status.getStatus_type())) {
						consultation_doctors_update.setVisibility(View.VISIBLE);
					} else if ("glucose_status".equals(status.getStatus_type())) {
						glucose_records_update.setVisibility(View.VISIBLE);
					} else if ("record_status".equals(status.getStatus_type())) {
						health_records_update.setVisibility(View.VISIBLE);
					} else if ("medication_plan_status".equals(status.getStatus_type())) {
						medication_plan_update.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed, and it returns the same result as the title-bar button;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (change_flag) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show too, since onResume follows init, and again after each return from a
		// detail screen.
		setUpdateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the shown remark text changes here; patient is left as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case remark_requestCode:
				String remark = data.getStringExtra("remark");
				patient_comment.setText(remark);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void free_call() {
		// The callbacks report the outcome by toast only; onStart and onProgress do nothing.
		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 gets a toast; any other error, or a null one, passes
				// silently.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy object = result.getJsonObject();
					int success = object.getIntOrNull("success");
					String msg = object.getStringOrNull("message");
					JSONObjectProxy data = object.getJSONObjectOrNull("data");
					// A success value of 0 together with a data object counts as accepted;
					// anything else shows the server's message, which may be null.
					if (success == 0 && data != null) {
						Toast.makeText(getCurrentActivity(), "稍后电话回拨", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
					}

				}
			}

			@Override
			public void onProgress(int percent, int total) {

			}
		};
		HttpSetting setting = new HttpSetting();
		// The request path embeds the patient's uid, and the request uses the JSON type.
		setting.setFunctionId("patients/" + patient.getUid() + "/call");
		setting.setUrl("http://api.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setHttp_type(2);
		task.executes(setting);
	}

	private void showDialog() {
		// The dialog is shown before its window gets the custom layout, so that layout replaces
		// the default alert content; its only button just dismisses it.
		final AlertDialog dlg = new AlertDialog.Builder(PatientInfoActivity.this).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的内容
		window.setContentView(R.layout.reservation_phone_confirm_dialog_layout);
		Button got_it = (Button) window.findViewById(R.id.got_it);
		got_it.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
}
