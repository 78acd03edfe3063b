/*
 * Lets the user write a bulletin and post it as JSON. The publish button runs check(), which hides
 * the keyboard and requires trimmed content of 1 to 500 characters, then calls publishBulletin.
 * publishBulletin sends the text and, on success, finishes with RESULT_OK; a server failure shows
 * the server's message instead. A text watcher shows a live character count while typing.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.garlalin.doctor.tool.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBulletinActivity extends BaseActivity {
	private EditText bulletin_content;// 输入内容
	private TextView check_input_num;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_new_bulletin);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.new_bulletin);
		setTitleLeftBtn(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.publish, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (check()) {
					publishBulletin();
				}
			}
		});
		initView();
	}

	private void initView() {
		bulletin_content = (EditText) findViewById(R.id.bulletin_content);
		check_input_num = (TextView)findViewById(R.id.check_input_num);
		bulletin_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The count uses the trimmed length, so surrounding spaces don't count: "  hi "
				// shows "2/500". The counter is hidden at 0 and not capped at 500; check()
				// enforces the limit.
				int num = s.toString().trim().length();
                if (num > 0) {
                    check_input_num.setVisibility(View.VISIBLE);
                    check_input_num.setText(num + "/500");
                } else {
                    check_input_num.setVisibility(View.GONE);
                }
			}
		});

	}

	/**
	 * Returns true only for non-empty trimmed content of at most 500 characters; each failing case
	 * shows its own toast and returns false.
	 */
	private boolean check() {
		boolean flag = false;
		hideInput(getCurrentActivity(), bulletin_content);// 隐藏键盘
		String contentStr = bulletin_content.getText().toString().trim();
		if (StringUtils.isEmpty(contentStr)) {
			Toast.makeText(getCurrentActivity(), "公告内容不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			if (contentStr.length() > 500) {
				Toast.makeText(getCurrentActivity(), "字数不得超过500字,请删减",
						Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}
		return flag;
	}

	private void publishBulletin() {
		JSONObject bulletinJson = new JSONObject();
		try {
			// The raw text is sent as the "content" field; check() measured only its trimmed form.
			bulletinJson.put("content", bulletin_content.getText().toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpTask bulletinTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					// A success value of 0 finishes with RESULT_OK so the caller can react; any
					// other value shows the message and keeps the text for another try.
					if (success == 0) {
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 produces a toast; other errors leave the screen open with no
				// message.
				if (error != null
						&& error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		bulletinTask.setShow_progressbar(true);
		HttpSetting webSetting = new HttpSetting();
		webSetting.setFunctionId("clinic_board_messages");
		webSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
		webSetting.setType(ConstHttpProp.TYPE_JSON);
		// The JSON object becomes the request body, with the same base URL and JSON response type
		// used by the other requests.
		webSetting.setJsonParams(bulletinJson.toString());
		webSetting.setHttp_type(2);
		bulletinTask.executes(webSetting);
	}

	/**
	 * 隐藏键盘
	 */
	public static void hideInput(Context mContext, View view) {
		// Asks the input method service to hide the soft keyboard for the given view's window; it
		// works for any view in the activity.
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
