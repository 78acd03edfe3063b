/*
 * Edits a clinic's name and description, passed in the intent under "clinic", and shows its
 * doctors in a grid through DoctorMemberAdapter. Saving validates both fields, sends them as JSON
 * to the clinic endpoint and, on success, parses the returned clinic with Gson and hands it back
 * as the activity result. The back button just finishes without setting a result.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DoctorMemberAdapter;
import com.garlalin.doctor.bean.ClinicInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.ExpandGridView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCloudClinicActivity extends BaseActivity {
	private EditText clinic_name;
	private EditText clinic_introduction;
	private ExpandGridView clinic_doctors;

	private DoctorMemberAdapter adapter;
	/**
	 * Replaced by the server's copy after a successful save, and that copy is what the result
	 * carries back.
	 */
	private ClinicInfo clinic;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.edit_cloud_clinic_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		clinic = getIntent().getParcelableExtra("clinic");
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
		clinic_name = (EditText) findViewById(R.id.clinic_name);
		// clinic must be non-null here; init reads it from the intent before calling initView.
		clinic_name.setText(clinic.getName());
		clinic_introduction = (EditText) findViewById(R.id.clinic_introduction);
		clinic_introduction.setText(clinic.getDescription());
		clinic_doctors = (ExpandGridView) findViewById(R.id.clinic_doctors);
		adapter = new DoctorMemberAdapter(getCurrentActivity(),
				clinic.getDoctors(), false);
		clinic_doctors.setAdapter(adapter);
	}

	/**
	 * The name is checked before the description, so only the first missing field is reported.
	 */
	private boolean checkInput() {
		boolean res = false;
		// Trimmed text is checked, so whitespace-only input is rejected, while save() sends the
		// untrimmed text.
		if ((clinic_name.getText() == null)||("".equals(clinic_name.getText().toString().trim()))) {
			Toast.makeText(this, "诊所名称不能为空", Toast.LENGTH_SHORT).show();
		}else if((clinic_introduction.getText() == null)||("".equals(clinic_introduction.getText().toString().trim()))){
			Toast.makeText(this, "诊所简介不能为空", Toast.LENGTH_SHORT).show();	
		}else{
			res =true;
		}
		return res;
	}

	private void save() {
		// Nothing is sent unless both fields pass; the untrimmed text is what goes into the
		// request.
		if (checkInput()) {
		String clinic_name_input = clinic_name.getText().toString();
		String clinic_introduction_input = clinic_introduction.getText()
				.toString();
		JSONObject jsonobject = new JSONObject();

			try {
				jsonobject.put("name", clinic_name_input);
				jsonobject.put("description", clinic_introduction_input);
			} catch (JSONException e1) {
			}

			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult result) {
					if (result != null && result.getJsonObject() != null) {
						JSONObjectProxy json = result.getJsonObject();
						int success = json.getIntOrNull("success");
						String message = json.getStringOrNull("message");
						JSONObjectProxy new_data = json
								.getJSONObjectOrNull("data");
						// Requires success 0 plus a data object; the data is deserialized into
						// ClinicInfo and returned under the same "clinic" key the activity was
						// opened with, so the caller can replace its copy.
						if (success == 0 && new_data != null) {
							Gson gson = new Gson();
							clinic = gson.fromJson(new_data.toString(),
									new TypeToken<ClinicInfo>() {
									}.getType());
							Intent intent = new Intent();
							intent.putExtra("clinic", clinic);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError(HttpError error) {
					// Only code 101 is reported; other errors give no feedback and the screen
					// stays open.
					if (error != null && error.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int progress, int total) {
				}
			};
			HttpSetting setting = new HttpSetting();
			setting.setJsonParams(jsonobject.toString());
			setting.setFunctionId("clinic");
			setting.setUrl("https://api.clinicapp.example/dapi/v3/");
			setting.setType(ConstHttpProp.TYPE_JSON);
			// Same request shape as the article save: a JSON body, http type 3, and the function
			// id "clinic" on the same base URL.
			setting.setHttp_type(3);
			httpTask.executes(setting);
		}
	}
}
