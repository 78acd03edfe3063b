/*
 * Edits the doctor's specialty text. The starting text comes from the "specialty" extra, and a
 * TextWatcher keeps an "n/100" character counter up to date. Back compares the trimmed edit text
 * with the original text: if they differ, it shows a save-or-discard dialog, otherwise it
 * finishes. save sends the text as JSON field "speciality". On success it parses the returned
 * profile into UserProfileInfo, stores it through UserDBHelper and finishes; otherwise it shows
 * the server's message.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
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

/**
 * 设置>医生信息>擅长
 */
public class SpecialActivity extends BaseActivity {
	
	private TextView text_count;
	private EditText edit_specialty;
	
	private String specialty_text;

	private AlertDialog dlg;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.special_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		specialty_text = getIntent().getStringExtra("specialty");
		initView();
		setTitleText(R.string.specialty);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Only the edit text is trimmed. Original "A" with edit "A " counts as unchanged,
				// but original "A " with an unchanged edit counts as changed and opens the dialog.
				if(!specialty_text.equals(edit_specialty.getText().toString().trim())){
					showBackDialog();
				}else{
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
	
	private void initView(){
		// One dialog is created here and reused each time showBackDialog is called.
		dlg = new AlertDialog.Builder(SpecialActivity.this).create();
		edit_specialty = (EditText) findViewById(R.id.edit_specialty);
		text_count = (TextView) findViewById(R.id.text_count);
		
		edit_specialty.setText(specialty_text);
		edit_specialty.setSelection(edit_specialty.getText().length());
		// The counter starts from the initial text's length. The 100 is only displayed and is not
		// checked here.
		text_count.setText(edit_specialty.getText().length() + "/" + 100);
		
		edit_specialty.addTextChangedListener(new TextWatcher() {
			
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
				// Recounts after every edit; for example, 12 characters show "12/100".
				text_count.setText(s.length() + "/" + 100);
			}
		});
		
	}
	
	public void showBackDialog() {
		// setContentView is called after show(), because an AlertDialog builds its default content
		// when first shown and that would replace a layout set earlier.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(R.string.save);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("是否保存擅长信息？");
		TextView cancel = (TextView) window.findViewById(R.id.cancle);
		TextView confirm = (TextView) window.findViewById(R.id.ok);
		cancel.setText(R.string.no_save);
		confirm.setText(R.string.save);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				// Choosing not to save closes the screen without sending anything.
				finish();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				// save closes the screen only after the server confirms success. On failure the
				// screen stays open with a toast.
				save();
			}
		});
	}
	
	private void save(){
		JSONObject jsonObject = new JSONObject();
		try{
			// The raw, untrimmed text is sent, although the back check compares trimmed text.
			String speciality = edit_specialty.getText().toString();
			if (speciality == null) {
				speciality = "";
			}
			jsonObject.put("speciality", speciality);
		}catch(JSONException e){
			
		}
		
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null
						&& httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonProxy = httpResult
							.getJsonObject();
					int success = jsonProxy.getIntOrNull("success");
					String message = jsonProxy.getStringOrNull("message");
					JSONObjectProxy data = jsonProxy
							.getJSONObjectOrNull("data");
					// success == 0 with a non-null data object is the only path that updates the
					// stored user and closes the screen.
					if (success == 0 && data != null) {
						Gson gson = new Gson();
						UserProfileInfo info = gson.fromJson(
								data.toString(),
								new TypeToken<UserProfileInfo>() {
								}.getType());
						if (info != null) {
							UserDBHelper.updateUser(info, getCurrentActivity());
						}
						finish();
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT)
								.show();
					}

				} else {
					Toast.makeText(getCurrentActivity(), "", Toast.LENGTH_SHORT)
					.show();
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null
						&& error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络错误，请稍后再试", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int current, int sum) {

			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(jsonObject.toString());
		httpSetting.setFunctionId("doctors/speciality");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(3);
		httpTask.executes(httpSetting);
	}
}
