/*
 * Lets a user who has already verified their phone choose a new password, using the reset token
 * passed in the launching Intent. init reads the token, wires the title-bar back and save buttons,
 * then initView binds the two password fields, their show/hide labels and their clear buttons.
 * save validates both fields locally and, only when they match, posts the token and the trimmed
 * password as JSON. A success reply stores the returned authentication token and closes the
 * screen; any other parsed reply shows the server's message.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

	private EditText password, repeat_password;
	/**
	 * Read once from the "reset_password_token" extra in init and sent unchanged by save; it stays
	 * null if the launcher omitted the extra.
	 */
	private String reset_password_token;
	private TextView show_password1, show_password2;
	private ImageButton pwd_clear,repwd_clear;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.change_password_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		reset_password_token = getIntent().getStringExtra("reset_password_token");
		setTitleText(R.string.reset_password);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Every view lookup in initView relies on the layout installed by setCurrentContentView.
		initView();
	}

	private void initView() {
		password = (EditText) findViewById(R.id.password);
		repeat_password = (EditText) findViewById(R.id.repeat_password);
		pwd_clear = (ImageButton) findViewById(R.id.pwd_clear);
		// Both clear buttons start hidden. The text watchers below show each one only while its
		// field holds non-blank text.
		pwd_clear.setVisibility(View.GONE);
		repwd_clear = (ImageButton) findViewById(R.id.repwd_clear);
		repwd_clear.setVisibility(View.GONE);
		show_password1 = (TextView) findViewById(R.id.show_password1);
		show_password1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label text itself holds the state and decides whether the field is masked. A
				// label with any other text makes a tap do nothing.
				if (show_password1.getText().toString().equals("显示密码")) {
					// HideReturnsTransformationMethod reveals the characters, and
					// PasswordTransformationMethod masks them again.
					password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					show_password1.setText("隐藏密码");
					// Swapping the transformation moves the cursor, so it is put back at the end
					// of the text.
					password.setSelection(password.getText().toString().length());
				} else if (show_password1.getText().toString().equals("隐藏密码")) {
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
					show_password1.setText("显示密码");
					password.setSelection(password.getText().toString().length());
				}
			}
		});
		show_password2 = (TextView) findViewById(R.id.show_password2);
		show_password2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as above, applied to the confirmation field.
				if (show_password2.getText().toString().equals("显示密码")) {
					repeat_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					show_password2.setText("隐藏密码");
					repeat_password.setSelection(repeat_password.getText().toString().length());
				} else if (show_password2.getText().toString().equals("隐藏密码")) {
					repeat_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
					show_password2.setText("显示密码");
					repeat_password.setSelection(repeat_password.getText().toString().length());
				}
			}
		});
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = password.getText().toString();
				// Text made only of spaces counts as empty, so the clear button stays hidden for
				// it.
				if (pwd != null && pwd.trim().length() > 0) {
					pwd_clear.setVisibility(View.VISIBLE);
				} else {
					pwd_clear.setVisibility(View.GONE);
				}
			}
		});
		repeat_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = repeat_password.getText().toString();
				if (pwd != null && pwd.trim().length() > 0) {
					repwd_clear.setVisibility(View.VISIBLE);
				} else {
					repwd_clear.setVisibility(View.GONE);
				}
			}
		});
		
		pwd_clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides this button again.
				password.setText("");
			}
		});
		
		repwd_clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				repeat_password.setText("");
			}
		});

	}
	
	/**
	 * 检查输入并提交新密码
	 */
	private void save() {
		// Checks run in order and stop at the first failure: blank password, then blank
		// confirmation, then mismatch. Each failure shows its own toast and sends nothing.
		if(password.getText() == null || "".equals(password.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(), "密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(repeat_password.getText() == null || "".equals(repeat_password.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(), "确认密码不能为空", Toast.LENGTH_SHORT).show();
		}else if(!password.getText().toString().equals(repeat_password.getText().toString())){
			Toast.makeText(getCurrentActivity(), "密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
		}else{
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("reset_password_token", reset_password_token);
				jsonobject.put("password", password.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					// A missing result or one without a JSON body is ignored here, and the screen
					// stays open.
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
						int success = jsonObjectProxy.getIntOrNull("success");
						String message = jsonObjectProxy.getStringOrNull("message");
						JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
						// Success needs both success equal to 0 and a data object. Otherwise the
						// server's message is shown.
						if (success == 0 && data != null) {
							String authentication_token = data.getStringOrNull("authentication_token");
							// The new authentication token replaces the stored user token before
							// the screen closes.
							ResetPasswordActivity.this.setUser_token(authentication_token);
							ResetPasswordActivity.this.finish();
						} else{
							Toast.makeText(ResetPasswordActivity.this.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}

				}

				@Override
				public void onError(HttpError httpError) {

					// Only error code 101 produces a toast; other errors are silent.
					if (httpError != null && httpError.getErrorCode() == 101) {
						Toast.makeText(ResetPasswordActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onProgress(int i, int j) {
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			// The JSON body carries the token and the new password and goes to the
			// /doctors/password_resets function.
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setFunctionId("/doctors/password_resets");
			httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);

		}
	}

}
