/*
 * Creates a call time slot from a date, a start time, an end time and a capacity. The date and
 * time fields cannot be typed into; tapping one opens a picker activity for a result, and
 * onActivityResult copies the returned value into the field named by the result's "name" extra.
 * save requires all four fields to be non-blank, nests them under "call_time_slot" and posts them
 * under function id "call_time_slots". On success the screen finishes with RESULT_OK for its
 * caller.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectHourMinActivity;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCallAppointmentActivity extends BaseActivity {
	private EditText appointment_date;
	private EditText appointment_start_time;
	private EditText appointment_end_time;
	private EditText appointment_num;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_call_appointment_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.create_appointment);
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
		initView();
	}

	private void initView() {
		// Today's date, formatted yyyy-MM-dd, becomes both the initial field text and the "value"
		// handed to the date picker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		final String now_time = sdf.format(c.getTime());
		appointment_date = (EditText) findViewById(R.id.appointment_date);
		appointment_date.setText(now_time);
		// With focus disabled, a tap reaches the click listener and opens the picker instead of
		// the keyboard.
		appointment_date.setFocusable(false);
		appointment_date.setFocusableInTouchMode(false);
		appointment_date.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						getCurrentActivity(),
						SelectDateActivity.class);
				intent.putExtra("name", "appointment_date");
				// The current moment in milliseconds is passed to the picker as minDate.
				intent.putExtra("minDate", System.currentTimeMillis()); //设置开始时间
				intent.putExtra("value",now_time);
				// Both time pickers share one request code and are told apart by the "name" extra they
				// return.
				startActivityForResult(intent,SelectDateActivity.SelectDateRequestCode);
				
			}
		});
		appointment_start_time = (EditText) findViewById(R.id.appointment_start_time);
		// The defaults of 08:30, 15:00 and a capacity of 10 mean that saving without edits sends
		// exactly these values.
		appointment_start_time.setText("08:30");
		appointment_start_time.setFocusable(false);
		appointment_start_time.setFocusableInTouchMode(false);
		appointment_start_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						getCurrentActivity(),
						SelectHourMinActivity.class);
				intent.putExtra("name", "appointment_start_time");
				startActivityForResult(intent, SelectHourMinActivity.SelectHourMinCode);
				
			}
		});
		appointment_end_time = (EditText) findViewById(R.id.appointment_end_time);
		appointment_end_time.setText("15:00");
		appointment_end_time.setFocusable(false);
		appointment_end_time.setFocusableInTouchMode(false);
		appointment_end_time.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						getCurrentActivity(),
						SelectHourMinActivity.class);
				intent.putExtra("name", "appointment_end_time");
				startActivityForResult(intent, SelectHourMinActivity.SelectHourMinCode);
			}
		});
		appointment_num = (EditText) findViewById(R.id.appointment_num);
		appointment_num.setText("10");
		// Puts the cursor after the default "10" so editing starts at the end of the number.
		appointment_num.setSelection(appointment_num.getText().length());
	}
	private void save(){
		// Each field is trimmed before the test, so whitespace alone counts as empty. The first
		// empty field shows its toast and returns before any request is built.
		if(appointment_date.getText()==null||"".equals(appointment_date.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(),
					"预约日期不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(appointment_start_time.getText()==null||"".equals(appointment_start_time.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(),
					"开始时间不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(appointment_end_time.getText()==null||"".equals(appointment_end_time.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(),
					"结束时间不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(appointment_num.getText()==null||"".equals(appointment_num.getText().toString().trim())){
			Toast.makeText(getCurrentActivity(),
					"预约数量不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject mainjsonobject = new JSONObject();
		JSONObject subjsonobject = new JSONObject();
		try {
			// Values go out as the displayed text, with capacity as a string. The defaults produce
			// {"call_time_slot":{"date":…,"starttime":"08:30","endtime":"15:00","capacity":"10"}}.
			subjsonobject.put("date", appointment_date.getText().toString());
			subjsonobject.put("starttime", appointment_start_time.getText().toString());
			subjsonobject.put("endtime",appointment_end_time.getText().toString());
			subjsonobject.put("capacity", appointment_num.getText().toString());
			mainjsonobject.put("call_time_slot", subjsonobject);
		} catch (JSONException e) {
			e.printStackTrace();
		} // 包装Json
		
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					Integer success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					jSONObjectProxy.getJSONObjectOrNull("data");
					// Only a success value of 0 finishes with RESULT_OK and an empty intent; a
					// null or non-zero value toasts the server message and keeps the form open.
					if (success != null && success == 0) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int current, int total) {

			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					// Errors other than code 101 pass without any message.
					if (httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(),
								"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting(); 
		httpSetting.setJsonParams(mainjsonobject.toString());
		httpSetting.setFunctionId("call_time_slots");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, leave every field unchanged. A
		// date result is applied only if it names appointment_date. The two time pickers share one
		// request code, so the returned name decides whether the start or the end field is
		// updated.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode==SelectDateActivity.SelectDateRequestCode){
				String tag = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				if ("appointment_date".equals(tag)) {
					appointment_date.setText(value);
				}
			}else if(requestCode==SelectHourMinActivity.SelectHourMinCode){
				String tag = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				if ("appointment_start_time".equals(tag)) {
					appointment_start_time.setText(value);
				}else if("appointment_end_time".equals(tag)){
					appointment_end_time.setText(value);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
