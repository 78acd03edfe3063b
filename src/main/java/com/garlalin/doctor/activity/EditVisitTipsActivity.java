/*
 * Edits the doctor's follow-up visit reminder. The field is filled from the memo stored locally
 * for the current user, and save sends the trimmed text to the server as "ci_memo". Only a reply
 * with success 0 and a data object writes the memo to the local database and returns it to the
 * caller under "visit_tips" with an OK result. Back calls checkChanged, and if the text changed it
 * shows a save/discard dialog whose save button reuses save().
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CiMemo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.CiMemoDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑复诊提示
 */
public class EditVisitTipsActivity extends BaseActivity {
	private AlertDialog dlg;
	private EditText edit_visit_tips;

	/**
	 * Memo loaded from the database at start. checkChanged compares the current text against it,
	 * and nothing here refreshes it after a save.
	 */
	private CiMemo ciMemo;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.edit_visit_tips_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Runs before the title buttons are set up, because both save() and checkChanged read
		// edit_visit_tips.
		initView();

		setTitleText(R.string.visit_tips);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkChanged()) {
					showDialog();
				} else {
					finish();
				}
			}

		});
		setTitleBtnRight(R.string.save, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}

		});
	}

	private void save() {
		// Final so the async onEnd stores and returns exactly the text that was sent, even if the
		// field is edited while the request runs.
		final String visit_tips = edit_visit_tips.getText().toString().trim();
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("ci_memo", visit_tips);// 填写复诊提醒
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
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
					if (success == 0 && data != null) {// 保存提醒成功
						CiMemo ciMemo = new CiMemo();
						ciMemo.setCi_memo(visit_tips);
						// The change log records the user name and the save time in epoch
						// milliseconds.
						ciMemo.setCi_memo_change_log("由" + getUser_name() + "医生编辑于" + System.currentTimeMillis());
						CiMemoDBHelper.insertCiMemo(ciMemo, getCurrentActivity(), getUser_id());
						Intent intent = new Intent();
						intent.putExtra("visit_tips", visit_tips);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// A nonzero success value or a missing data object shows the server
						// message and keeps the editor open.
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 produces a toast. Other errors, and a null result in onEnd,
				// pass silently.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(jsonobject.toString());
		httpSetting.setFunctionId("clinic/doctors/" + getUser_id() + "/ci_memo");
		httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(3);
		httpTask.executes(httpSetting);
	}

	private void initView() {
		// Created once with no content. showDialog fills its window each time it is shown.
		dlg = new AlertDialog.Builder(this).create();

		edit_visit_tips = (EditText) findViewById(R.id.edit_visit_tips);
		ciMemo = CiMemoDBHelper.getCiMemo(getUser_id(), getApplication());
		if (ciMemo != null && ciMemo.getCi_memo() != null) {
			edit_visit_tips.setText(ciMemo.getCi_memo());
			// Puts the cursor after the last character of the prefilled text.
			edit_visit_tips.setSelection(ciMemo.getCi_memo().length());
		}

	}

	public void showDialog() {
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(R.string.save);

		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("是否保存此次编辑？");

		TextView ok = (TextView) window.findViewById(R.id.ok);
		TextView cancel = (TextView) window.findViewById(R.id.cancle);
		ok.setText(R.string.save);
		cancel.setText(R.string.no_save);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				finish();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// save() only starts the request, so the dialog closes at once. The activity
				// closes only if the save succeeds; otherwise the editor stays open with the
				// server's toast.
				save();

				dlg.dismiss();
			}
		});
	}

	private boolean checkChanged() {
		if (ciMemo != null && ciMemo.getCi_memo() != null) {

			// With a stored memo, any difference from the trimmed text counts as a change. For
			// example, stored "A" and field " A " gives no change.
			return !edit_visit_tips.getText().toString().trim().equals(ciMemo.getCi_memo());

		} else {
			// With no stored memo, any non-blank text counts as a change.
			return !edit_visit_tips.getText().toString().trim().equals("");
		}
	}
}
