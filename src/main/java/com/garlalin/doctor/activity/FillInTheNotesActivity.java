/*
 * Lets the doctor edit the free-text remark on one patient and save it to the server. init reads
 * the current remark and the patient id from the launching Intent, fills the input box and wires
 * the back and save title buttons. save sends the text as JSON. Only when the server reports
 * success 0 does it write the same text into the local patient table and return it to the caller
 * in the result Intent with RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写备注
 */
public class FillInTheNotesActivity extends BaseActivity {
	private EditText remark_input;
	/**
	 * Holds the remark from the Intent until initView runs, then the edited text after save. onEnd
	 * reads this field, so the text stored locally and returned is the text that was sent.
	 */
	private String remark;
	/**
	 * Defaults to 0 when the Intent has no patient_id extra. It is used both in the request path
	 * and as the key for the local update.
	 */
	private int patient_id;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.fill_in_the_notes_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		remark = getIntent().getStringExtra("remark");
		patient_id = getIntent().getIntExtra("patient_id", 0);
		setTitleText(R.string.remark);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		initView();
	}

	private void initView() {
		remark_input = (EditText) findViewById(R.id.remark_input);
		if (remark != null) {
			remark_input.setText(remark);
			// Puts the cursor after the last character so typing appends; a 12-character remark
			// gives selection 12.
			remark_input.setSelection(remark.length());
		}
	}

	private void save() {
		remark = remark_input.getText().toString();
		if (remark == null) {
			remark = "";
		}
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("comment", remark);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Any other outcome, including a nonzero success, leaves the screen open with no
				// message, so the user can press save again.
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					if (success == 0) {
						PatientDBHelper.updatePatientComment(getUser_name(),
								patient_id, remark, FillInTheNotesActivity.this.getCurrentActivity());
						Intent intent = new Intent();
						intent.putExtra("remark", remark);
						FillInTheNotesActivity.this.setResult(RESULT_OK,
								intent);
						FillInTheNotesActivity.this.finish();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 shows a toast; every other error is silent.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(FillInTheNotesActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		// The patient id goes into the path: id 42 gives patients/42/comment.
		httpSetting.setFunctionId("patients/" + patient_id + "/comment");
		httpSetting.setUrl("https://api.doctorapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setJsonParams(jsonobject.toString());
		httpSetting.setHttp_type(3);
		httpTask.executes(httpSetting);
	}

}
