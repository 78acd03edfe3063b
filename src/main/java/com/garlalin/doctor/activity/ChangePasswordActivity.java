/*
 * Lets a signed-in doctor set a new password. Two input fields each have a clear button and a
 * show/hide toggle. On save the fields are validated and the password is sent as JSON through an
 * HttpTask. initView wires all field listeners once during init, and save runs only from the title
 * bar's right button. On a success response the returned authentication token replaces the stored
 * user token and the screen closes; otherwise the server's message is shown as a toast.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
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

public class ChangePasswordActivity extends BaseActivity {

	private EditText password;
	private EditText repeat_password;
	/**
	 * The clear buttons start hidden. The text watchers in initView show each one only while its
	 * field holds non-whitespace text.
	 */
	private ImageButton pwd_clear;
	private ImageButton repwd_clear;
	/**
	 * The current caption of each toggle label is its only show/hide state, so the click handlers
	 * depend on the exact literal captions.
	 */
	private TextView show_password1;
	private TextView show_password2;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.change_password_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.change_password);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			public void onClick(View v) {
				ChangePasswordActivity.this.finish();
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
		password = (EditText) findViewById(R.id.password);
		repeat_password = (EditText) findViewById(R.id.repeat_password);
		pwd_clear = (ImageButton) findViewById(R.id.pwd_clear);
		pwd_clear.setVisibility(View.GONE);

		repwd_clear = (ImageButton) findViewById(R.id.repwd_clear);
		repwd_clear.setVisibility(View.GONE);
		show_password1 = (TextView) findViewById(R.id.show_password1);
		show_password1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Showing uses HideReturnsTransformationMethod so characters appear as typed. A
				// caption that matches neither literal makes the click do nothing.
				if (show_password1.getText().toString().equals("显示密码")) {
					password.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					show_password1.setText("隐藏密码");
					// The cursor is put back at the end of the text after the transformation
					// change, so typing continues from the end.
					password.setSelection(password.getText().toString()
							.length());
				} else if (show_password1.getText().toString().equals("隐藏密码")) {
					password.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					show_password1.setText("显示密码");
					password.setSelection(password.getText().toString()
							.length());
				}

			}
		});

		show_password2 = (TextView) findViewById(R.id.show_password2);
		show_password2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (show_password2.getText().toString().equals("显示密码")) {
					repeat_password
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					show_password2.setText("隐藏密码");
					repeat_password.setSelection(repeat_password.getText()
							.toString().length());
				} else if (show_password2.getText().toString().equals("隐藏密码")) {
					repeat_password
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					show_password2.setText("显示密码");
					repeat_password.setSelection(repeat_password.getText()
							.toString().length());
				}

			}
		});

		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = password.getText().toString();
				// Whitespace-only input counts as empty, matching the trim check in save, so the
				// clear button stays hidden for it.
				if (pwd != null && pwd.trim().length() > 0) {
					pwd_clear.setVisibility(View.VISIBLE);
				} else {
					pwd_clear.setVisibility(View.GONE);
				}
			}
		});
		repeat_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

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
		pwd_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides this button again.
				password.setText("");
			}
		});
		repwd_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				repeat_password.setText("");
			}
		});

	}

	private void save() {
		// Checks run in order and stop at the first failure: empty password, then empty
		// confirmation, then mismatch. Each failure shows a toast and sends nothing.
		if (password.getText() == null ||

		"".equals(password.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "密码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (repeat_password.getText() == null
				|| "".equals(repeat_password.getText().toString().trim())) {

			Toast.makeText(getCurrentActivity(), "确认密码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (!(password.getText().toString().equals(repeat_password
				.getText().toString()))) {
			Toast.makeText(getCurrentActivity(), "密码不一致，请重新输入",
					Toast.LENGTH_SHORT).show();
		} else if (password.getText().toString().equals(repeat_password
				.getText().toString())) {

			JSONObject jsonobject = new JSONObject();
			try {
				// Only the trimmed password goes into the body. A JSONException here is only
				// printed, and the request is still sent.
				jsonobject.put("password", password.getText().toString()
						.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {

				}

				@Override
				public void onProgress(int progress, int all) {

				}

				@Override
				public void onError(HttpError error) {
					// Only error code 101 produces a message. Any other error ends without
					// feedback.
					if (error != null && error.getErrorCode() == 101) {
						Toast.makeText(ChangePasswordActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onEnd(HttpResult result) {
					if (result != null && result.getJsonObject() != null) {

						JSONObjectProxy objectProxy = result.getJsonObject();
						// The change counts as successful only when success is 0 and a data object
						// is present. Any other case shows the server message.
						int success = objectProxy.getIntOrNull("success");
						String message = objectProxy
								.getStringOrNull("message");
						JSONObjectProxy dataOP = objectProxy
								.getJSONObjectOrNull("data");
						if (success == 0 && dataOP != null) {
							String authentication_token = dataOP
									.getStringOrNull("authentication_token");
							// The token from the response replaces the stored user token before
							// the screen closes.
							ChangePasswordActivity.this.setUser_token(authentication_token);
							ChangePasswordActivity.this.finish();
						} else {
							Toast.makeText(ChangePasswordActivity.this.getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setFunctionId("doctors/password");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}
	}
}
