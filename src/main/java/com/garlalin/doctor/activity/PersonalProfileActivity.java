/*
 * Lets the doctor edit their self-description. The text arrives in the "personal_profile" extra
 * and is shown for editing. The right title button checks that the text is not blank, then sends
 * {"description": text} to "doctors/description". When the server answers with success and data,
 * the returned profile replaces the stored user and the screen closes; the calling screen reads
 * that stored user again when it resumes.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalProfileActivity extends BaseActivity {

	private EditText personal_profile;

	private String personal_profile_text;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.personal_profile_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		personal_profile_text = getIntent()
				.getStringExtra("personal_profile");
		setTitleText(R.string.personal_profile);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalProfileActivity.this.finish();
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		initView();
	}

	private void initView() {
		personal_profile = (EditText) findViewById(R.id.personal_profile);
		personal_profile.setText(personal_profile_text);
	}

	/**
	 * Blank checks use trimmed text, so "   " is rejected with a message. Even so, save sends the
	 * untrimmed text.
	 */
	private boolean checkInput() {
		boolean result = false;
		if (personal_profile.getText() != null
				&& !"".equals(personal_profile.getText().toString().trim())) {
			result = true;
		} else {
			Toast.makeText(PersonalProfileActivity.this, "个人简介不能为空",
					Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	private void save() {
		if (checkInput()) {
			String description = personal_profile.getText().toString();
			JSONObject jsonobject = new JSONObject();
			// A literal key with a String value does not make put throw, so the empty catch is not
			// reached in practice.
			try {
				jsonobject.put("description", description);
			} catch (JSONException e) {
			}

			HttpTask httpTask = new HttpTask(getCurrentActivity()) {

				@Override
				public void onStart() {

				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy results = httpResult.getJsonObject();
						int success = results.getIntOrNull("success");
						String message = results.getStringOrNull("message");

						JSONObjectProxy data = results.getJSONObjectOrNull("data");
						// The response carries the whole updated profile, so it is stored as-is
						// instead of patching only the description.
						if (success == 0 && data != null) {
							// 解析数据并保存数据;
							Gson gson = new Gson();
							UserProfileInfo user = gson.fromJson(
									data.toString(),
									new TypeToken<UserProfileInfo>() {
									}.getType());
							if (user != null)
								UserDBHelper.updateUser(user, getCurrentActivity());
							finish();
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					} else {

						Toast.makeText(getCurrentActivity(), "",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(HttpError httpError) {
					if (httpError != null && httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int totalSize, int currentSize) {
				}
			};

			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setFunctionId("doctors/description");
			httpSetting.setUrl("https://api.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			// http_type 2 is the value used for this write; the read requests in the details
			// screen use 1.
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}
	}

}
