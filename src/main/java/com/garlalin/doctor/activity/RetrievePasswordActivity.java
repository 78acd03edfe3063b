/*
 * Runs the first half of password recovery. The user enters a phone number, asks for an SMS code
 * or a voice call, and submits the code to get a reset token, which is handed to
 * ResetPasswordActivity. The class extends Activity directly and implements
 * ActivityHandlerInterface itself: it registers with the application in onCreate, keeps request
 * state in BaseActivity.stateMap and keeps user data in the "androidClient" preferences. After
 * each successful SMS request, a UI Handler and the CalculateTime runnable share the lefttime
 * counter to drive a resend countdown on the retry label.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordActivity extends Activity implements ActivityHandlerInterface {

	private Button left_btn, next;
	private EditText user_name, sms_input;
	private TextView retry, no_received_sms_code;
	private Handler handler;
	/**
	 * Length of the resend countdown in seconds. It is also the value lefttime resets to and the
	 * loop bound in CalculateTime.
	 */
	private int defaulttime = 180;
	/**
	 * Seconds left before another code can be requested. Only the handler changes it, on the UI
	 * thread.
	 */
	private int lefttime = defaulttime;
	private ImageButton phone_clear;
	private CalculateTime runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Gives the application this activity as its ActivityHandlerInterface, which exposes the
		// handler, the current activity and the preference accessors defined below.
		GarlalinDoctorApplication.getInstance().setAhi(this);
		super.onCreate(savedInstanceState);
		Log.d("LoginActivity", "onCreate");
		setContentView(R.layout.retrieve_password_layout);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only messages with what 0 are handled, and each one is a single tick. Trace with
				// 180: ticks 1 to 179 show 179 down to 1 seconds, tick 180 brings lefttime to 0
				// without touching the label, and tick 181 restores the request label, re-enables
				// retry and resets lefttime to 180.
				if (msg.what == 0) {
					if (lefttime > 0) {
						lefttime--;
						if (lefttime != 0) {
							retry.setText(lefttime + "秒后重发");
						}
					} else {
						retry.setText("获取验证码");
						retry.setClickable(true);
						lefttime = defaulttime;
					}
				}

			}
		};
		initView();
		// This one runnable instance is started again for every countdown in get_sms.
		runnable = new CalculateTime();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title_text);
		no_received_sms_code = (TextView) findViewById(R.id.no_received_sms_code);
		title.setText(R.string.retrieve_password);
		left_btn = (Button) findViewById(R.id.left_btn);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		user_name = (EditText) findViewById(R.id.user_name);
		// Pre-fills the phone field with the stored user name and puts the cursor after it. The
		// stored default is an empty string, so a missing value leaves the field blank.
		if (getUser_name() != null && !getUser_name().trim().equals("")) {
			user_name.setText(getUser_name());
			user_name.setSelection(getUser_name().length());
		}

		// The watcher is added after the pre-fill, so that setText call never reaches it while
		// phone_clear is still unassigned.
		user_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = user_name.getText().toString();
				if (name != null && name.trim().length() > 0) {
					phone_clear.setVisibility(View.VISIBLE);
				} else {
					phone_clear.setVisibility(View.GONE);
				}
			}
		});
		sms_input = (EditText) findViewById(R.id.sms_input);
		next = (Button) findViewById(R.id.next);
		retry = (TextView) findViewById(R.id.retry);

		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				preChangePassword();
			}
		});

		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled at once so repeated taps cannot request several codes. get_sms
				// re-enables it when the number is blank or the request fails.
				retry.setClickable(false);
				get_sms();
			}
		});

		no_received_sms_code.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The voice-call dialog only needs a non-blank phone number; it skips the format
				// checks in checkInput.
				if (user_name.getText() == null || "".equals(user_name.getText().toString().trim())) {
					Toast.makeText(RetrievePasswordActivity.this, R.string.login_input_empty_hint, Toast.LENGTH_SHORT).show();
				} else {
					showDialog();
				}
			}
		});

		phone_clear = (ImageButton) findViewById(R.id.phone_clear);
		phone_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				user_name.setText("");

			}
		});
		// Hidden at start even when the field was pre-filled; only a later edit shows it.
		phone_clear.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when every check passes, and each failure shows one toast. The phone must
	 * be 11 characters starting with "1" and the code exactly 6 characters, both measured before
	 * trimming. For example, a leading space turns an 11-digit number into 12 characters, so it
	 * fails.
	 */
	private boolean checkInput() {
		boolean result = false;
		if (user_name.getText() == null || "".equals(user_name.getText().toString().trim())) {
			Toast.makeText(this, R.string.login_input_empty_hint, Toast.LENGTH_SHORT).show();
		} else if (sms_input.getText() == null || "".equals(sms_input.getText().toString().trim())) {
			Toast.makeText(this, R.string.sms_input_empty_hint, Toast.LENGTH_SHORT).show();
		} else {
			String phoneStr = user_name.getText().toString();
			String smsStr = sms_input.getText().toString();

			if (!(phoneStr.length() == 11 && phoneStr.startsWith("1"))) {
				Toast.makeText(this, R.string.phone_format_error, Toast.LENGTH_SHORT).show();
			} else if (smsStr == null || smsStr.length() != 6) {
				Toast.makeText(this, R.string.sms_format_error, Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}

		}
		return result;
	}

	private void preChangePassword() {
		// Both values are trimmed when sent, after checkInput has validated the untrimmed text.
		if (checkInput()) {
			JSONObject jsonobject = new JSONObject();

			try {
				jsonobject.put("mobile_num", user_name.getText().toString().trim());
				jsonobject.put("code", sms_input.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpTask verifyTask = new HttpTask(this) {

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
						int success = jsonObjectProxy.getIntOrNull("success");
						String message = jsonObjectProxy.getStringOrNull("message");
						JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
						// On success, the reset token from data is forwarded under the extra name
						// that ResetPasswordActivity reads. This screen then finishes, so pressing
						// back from the reset screen does not return here.
						if (success == 0 && data != null) {
							String resetPasswordToken = data.getStringOrNull("reset_password_token");
							Intent intent = new Intent(RetrievePasswordActivity.this.getCurrentActivity(), ResetPasswordActivity.class);
							intent.putExtra("reset_password_token", resetPasswordToken);
							RetrievePasswordActivity.this.startActivity(intent);
							RetrievePasswordActivity.this.finish();
						} else {
							Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), "", Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onError(HttpError httpError) {
					// Only error code 101 is shown to the user.
					if (httpError != null && httpError.getErrorCode() == 101) {
						Toast.makeText(RetrievePasswordActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int i, int j) {
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setFunctionId("doctors/password_resets/verify_mobile_num");
			httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			verifyTask.executes(httpSetting);
		}
	}

	/**
	 * Sends the phone number untrimmed, without the format check used by checkInput. A blank
	 * number, a non-zero success or an error re-enables retry at once. After success equal to 0,
	 * the countdown re-enables it instead.
	 */
	private void get_sms() {
		if (user_name.getText() == null || "".equals(user_name.getText().toString().trim())) {
			Toast.makeText(RetrievePasswordActivity.this, R.string.login_input_empty_hint, Toast.LENGTH_SHORT).show();
			retry.setClickable(true);
		} else {

			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("mobile_num", user_name.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			HttpTask getSms = new HttpTask(this) {

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
						int success = jsonObjectProxy.getIntOrNull("success");
						String message = jsonObjectProxy.getStringOrNull("message");
						// Any non-zero success counts as failure: the server's message is shown
						// and retry becomes clickable again.
						if (success != 0) {
							Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
							retry.setClickable(true);
						} else {
							Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), "验证码发送成功！", Toast.LENGTH_LONG).show();
							// The countdown thread starts only after the server confirms sending.
							// It posts one message per second until the count is reset.
							new Thread(runnable).start();
						}
					}

				}

				@Override
				public void onError(HttpError httpError) {
					retry.setClickable(true);
					if (httpError != null && httpError.getErrorCode() == 101) {
						Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onProgress(int i, int j) {
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setFunctionId("sms");
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			getSms.executes(httpSetting);

		}
	}

	/**
	 * Background ticker that sleeps one second, then posts to the UI handler: one message for each
	 * second of the count, then the one that resets it. Only the handler changes the counter and
	 * the label.
	 */
	class CalculateTime implements Runnable {

		/**
		 * Loops defaulttime + 1 times, one more than the countdown length, because the last
		 * message is the one that resets the label and the counter. If a sleep is interrupted, the
		 * exception skips that iteration's message.
		 */
		@Override
		public void run() {

			for (int i = 0; i <= defaulttime; i++) {
				try {
					Thread.sleep(1000);
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}

	/**
	 * Request state lives in the shared BaseActivity.stateMap keyed by this activity instance, so
	 * adding, reading and removing all use the same key.
	 */
	@Override
	public HttpState getHttpState() {
		return BaseActivity.stateMap.get(this);
	}

	@Override
	public void AddHttpState(HttpState httpState) {
		BaseActivity.stateMap.put(this, httpState);
	}

	@Override
	public void RemoveHttpState() {
		BaseActivity.stateMap.remove(this);
	}

	/**
	 * Every preference accessor uses the private "androidClient" file. Missing values read as 0
	 * for the id and "" for the name and token.
	 */
	@Override
	public int getUser_id() {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		return sp.getInt("user_id", 0);
	}

	@Override
	public String getUser_name() {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		return sp.getString("user_name", "");
	}

	@Override
	public String getUser_token() {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		return sp.getString("token", "");
	}

	@Override
	public void setUser_name(String user_name) {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, so the value is on disk when the
		// setter returns.
		sp.edit().putString("user_name", user_name).commit();
	}

	@Override
	public void setUser_token(String token) {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		sp.edit().putString("token", token).commit();
	}

	@Override
	public void setUser_id(int user_id) {
		SharedPreferences sp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE);
		sp.edit().putInt("user_id", user_id).commit();
	}

	@Override
	public void go_to_login() {
		Log.d("LoginActivity", "重新登录");
	}

	@Override
	protected void onResume() {
		Log.d("LoginActivity", "onResume");
		super.onResume();
	}

	/**
	 * This title-bar helper lives here because the class extends Activity rather than
	 * BaseActivity. The back arrow is added only when the text id is R.string.back.
	 */
	public void setTitleLeftBtn(int textid, OnClickListener listener) {
		left_btn.setVisibility(View.VISIBLE);
		if (textid == R.string.back) {
			left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back), null, null, null);

		}
		left_btn.setText(textid);
		left_btn.setOnClickListener(listener);
	}

	private Drawable getBtnCompoundDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to its minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * 显示主动验证的dialog
	 */
	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog must be shown first, because AlertDialog installs its own content when shown
		// and would replace a layout set earlier. The views are then looked up from that window.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_one_bt_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("主动验证");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("我们将通过电话告知您短信验证码，请注意接听。");
		Button ok = (Button) window.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the voice request and closes the dialog without waiting for the reply.
				no_received_sms_code();
				dlg.dismiss();
			}
		});
	}

	/**
	 * Requests a voice-call code for the untrimmed phone number. Its reply is ignored, and it
	 * neither starts the countdown nor changes the retry label; only error code 101 gives the user
	 * feedback.
	 */
	private void no_received_sms_code() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("mobile_num", user_name.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask service = new HttpTask(this) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(RetrievePasswordActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int i, int j) {
			}

		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(jsonobject.toString());
		httpSetting.setFunctionId("voice_verify");
		httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		service.executes(httpSetting);
	}
}
