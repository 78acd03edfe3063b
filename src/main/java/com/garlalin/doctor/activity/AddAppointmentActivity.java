/*
 * Lets a user fill in a new appointment time slot and submit it to the server. initView sets
 * default values and makes each row open a picker activity through startActivityForResult.
 * onActivityResult copies each returned value back into its field; for times it also updates
 * start_hour or end_hour, which the two time pickers receive as bounds for each other. The save
 * button opens a confirmation dialog whose OK button calls save, which checks six fields, converts
 * the date and times to epoch seconds and posts a time_slot JSON object through HttpTask. When the
 * response has a success code of 0 and a data object, the activity returns RESULT_OK and finishes;
 * otherwise the server message is shown as a toast.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.MultiChoiceActivity;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectHourMinActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.bean.MultiChoiceInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAppointmentActivity extends BaseActivity {

	private RelativeLayout appointment_start_ly;
	private TextView appointment_start_time;
	private EditText appointment_type_e;
	private EditText appointment_price_e;
	private EditText appointment_num_e;
	private RelativeLayout appointment_end_ly;
	private TextView appointment_end_time;
	/**
	 * Hour part of the start time text, kept in step with it in onActivityResult and handed to the
	 * end-time picker as its lower bound; starts at 8 to match the 08:00 default.
	 */
	private int start_hour;
	/**
	 * Hour part of the end time, handed to the start-time picker under max_hour; starts at 15 to
	 * match the 15:00 default.
	 */
	private int end_hour;
	/**
	 * Seven weekday choices, Sunday first, built by initRepeatTime and replaced wholesale by the
	 * list the multi-choice picker returns.
	 */
	private ArrayList<MultiChoiceInfo> repeatTimes;
	private TextView repeat;
	private RelativeLayout repeat_layout;
	private TextView reminder_time;
	private RelativeLayout reminder_time_layout;
	private EditText appointment_date_e;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_appointment_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.create_appointment);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Saving goes through a confirmation dialog rather than calling save directly.
		setTitleBtnRight(R.string.save, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		initView();
	}

	/**
	 * Builds a confirmation dialog from a custom layout; OK runs save and then dismisses, while
	 * Cancel only dismisses.
	 */
	private void showDialog() {
		final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(
				AddAppointmentActivity.this).create();
		// show() comes before setContentView because the AlertDialog installs its own layout when
		// first shown, which would replace content set earlier.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(R.string.create_appointment);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(R.string.is_create_appointment);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Any exception from save is swallowed and the dialog is dismissed regardless, so
				// when validation fails, save's toast is the only feedback.
				try {
					save();
				} catch (Exception e) {

				}
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dlg.dismiss();
			}
		});
		// An AlertDialog without editable views is flagged to keep the input method away; clearing
		// these flags and asking for a visible soft input lets text fields in the custom layout
		// take the keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Sets each field's default value and wires tap handlers that open picker activities;
	 * repeatTimes is built at the end, so the repeat row has choices to pass once the view is
	 * live.
	 */
	private void initView() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		// Today's date as yyyy-MM-dd, captured once; the date picker always receives this value as
		// its preselection, not the field's current text.
		final String now_time = sdf.format(c.getTime());
		appointment_date_e = (EditText) findViewById(R.id.appointment_date_e);
		appointment_date_e.setText(now_time);
		// Not focusable, so a tap fires the click listener and opens the picker instead of the
		// keyboard; the type field does the same.
		appointment_date_e.setFocusable(false);
		appointment_date_e.setFocusableInTouchMode(false);
		appointment_date_e.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectDateActivity.class);
				intent.putExtra("name", "appointment_date");
				// Current time in milliseconds, passed as the earliest date the picker offers.
				intent.putExtra("minDate", System.currentTimeMillis());
				intent.putExtra("value", now_time);
				startActivityForResult(intent, SelectDateActivity.SelectDateRequestCode);
			}
		});
		appointment_start_time = (TextView) findViewById(R.id.appointment_start_time);
		appointment_start_time.setText("08:00");
		// start_hour and end_hour must match the texts they mirror, since each is passed to the
		// other picker as a bound.
		start_hour = 8;
		appointment_end_time = (TextView) findViewById(R.id.appointment_end_time);
		appointment_end_time.setText("15:00");
		end_hour = 15;
		appointment_start_ly = (RelativeLayout) findViewById(R.id.appointment_start_ly);
		appointment_start_ly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectHourMinActivity.class);
				intent.putExtra("name",
						"appointment_start_time");
				// The start picker is capped by the chosen end hour; for example, with an end of
				// 15:00 it gets max_hour 15.
				intent.putExtra("max_hour", end_hour);
				intent.putExtra("value",
						appointment_start_time.getText().toString());
				startActivityForResult(intent, SelectHourMinActivity.SelectHourMinCode);
			}
		});

		appointment_end_ly = (RelativeLayout) findViewById(R.id.appointment_end_ly);
		appointment_end_ly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectHourMinActivity.class);
				intent.putExtra("name",
						"appointment_end_time");
				// The end picker gets the current start hour as its lower bound under this key.
				intent.putExtra("mim_hour", start_hour);
				intent.putExtra("value",
						appointment_end_time.getText().toString());
				startActivityForResult(intent, SelectHourMinActivity.SelectHourMinCode);
			}
		});

		appointment_type_e = (EditText) findViewById(R.id.appointment_type_e);
		appointment_type_e.setText("普通门诊");
		appointment_type_e.setFocusable(false);
		appointment_type_e.setFocusableInTouchMode(false);
		appointment_type_e.setOnClickListener(new View.OnClickListener()

		{

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectStringActivity.class);
				intent.putExtra("name", "appointment_type");
				String[] display = new String[] { "普通门诊", "特需门诊", "专家门诊" };
				// The picker always preselects the first type, whatever is currently chosen;
				// get_appointment_type recognises only these three labels.
				intent.putExtra("value", "普通门诊");
				intent.putExtra("display", display);
				startActivityForResult(intent, SelectStringActivity.SelectStringRequestCode);
			}
		});
		String defaultNum = "10";
		appointment_price_e = (EditText) findViewById(R.id.appointment_price_e);
		appointment_price_e.setText(defaultNum);
		// Places the cursor after the default text so typing appends, for example after the two
		// characters of 10.
		appointment_price_e.setSelection(appointment_price_e.getText()
				.length());

		appointment_num_e = (EditText) findViewById(R.id.appointment_num_e);
		appointment_num_e.setText(defaultNum);
		appointment_num_e.setSelection(appointment_num_e.getText().length());
		repeat = (TextView) findViewById(R.id.repeat);
		repeat_layout = (RelativeLayout) findViewById(R.id.repeat_layout);
		repeat_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						MultiChoiceActivity.class);
				intent.putExtra("title", "重复");
				// Passes the current list so the picker opens with the existing selection; the
				// edited list comes back under the same key.
				intent.putExtra("choices", repeatTimes);
				startActivityForResult(intent, MultiChoiceActivity.MultiChoiceRequestCode);
			}
		});
		reminder_time = (TextView) findViewById(R.id.reminder_time);
		reminder_time_layout = (RelativeLayout) findViewById(R.id.reminder_time_layout);
		reminder_time_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						SelectStringActivity.class);
				intent.putExtra("name", "reminder_time");
				intent.putExtra("title", "提醒");
				final String[] display = { "无", "日程开始", "5分钟前", "15分钟前", "30分钟前",
						"1小时前", "2小时前", "1天前", "2天前", "1周前" };
				// An empty reminder means none has been chosen yet, so the picker preselects the
				// first option, 无.
				if (reminder_time.getText().toString() == null
						|| "".equals(reminder_time.getText().toString().trim())) {
					intent.putExtra("value", "无");
				} else {
					intent.putExtra("value", reminder_time
							.getText().toString());
				}
				intent.putExtra("display", display);
				startActivityForResult(intent, SelectStringActivity.SelectStringRequestCode);
			}
		});
		initRepeatTime(true);
	}

	/**
	 * Rebuilds repeatTimes as seven entries from Sunday to Saturday, each with a full name, a
	 * one-character summary and the same selected state; initView passes true, so every day starts
	 * selected.
	 */
	private void initRepeatTime(boolean flag) {
		repeatTimes = new ArrayList<MultiChoiceInfo>();
		MultiChoiceInfo multiChoiceInfo = new MultiChoiceInfo();
		multiChoiceInfo.setChoice_name("星期日");
		multiChoiceInfo.setChoice_summary("日");
		multiChoiceInfo.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo);
		MultiChoiceInfo multiChoiceInfo3 = new MultiChoiceInfo();
		multiChoiceInfo3.setChoice_name("星期一");
		multiChoiceInfo3.setChoice_summary("一");
		multiChoiceInfo3.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo3);
		MultiChoiceInfo multiChoiceInfo4 = new MultiChoiceInfo();
		multiChoiceInfo4.setChoice_name("星期二");
		multiChoiceInfo4.setChoice_summary("二");
		multiChoiceInfo4.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo4);
		MultiChoiceInfo multiChoiceInfo5 = new MultiChoiceInfo();
		multiChoiceInfo5.setChoice_name("星期三");
		multiChoiceInfo5.setChoice_summary("三");
		multiChoiceInfo5.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo5);
		MultiChoiceInfo multiChoiceInfo6 = new MultiChoiceInfo();
		multiChoiceInfo6.setChoice_name("星期四");
		multiChoiceInfo6.setChoice_summary("四");
		multiChoiceInfo6.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo6);
		MultiChoiceInfo multiChoiceInfo7 = new MultiChoiceInfo();
		multiChoiceInfo7.setChoice_name("星期五");
		multiChoiceInfo7.setChoice_summary("五");
		multiChoiceInfo7.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo7);
		MultiChoiceInfo multiChoiceInfo8 = new MultiChoiceInfo();
		multiChoiceInfo8.setChoice_name("星期六");
		multiChoiceInfo8.setChoice_summary("六");
		multiChoiceInfo8.setChoice_status(flag);
		repeatTimes.add(multiChoiceInfo8);
	}

	/**
	 * Writes the repeat summary: if every day is selected it shows 每天, otherwise 每周： followed by
	 * the selected short names, each trailed by a comma. For example, only Monday and Wednesday
	 * selected yields 每周：一,三, and none selected yields 每周： alone; an empty list keeps flag at 1
	 * and shows 每天.
	 */
	private void setRepeatView() {
		String selectedStr = "";
		// 1: every choice selected, 2: at least one unselected
		int flag = 1;
		for (MultiChoiceInfo info : repeatTimes) {
			if (info.isChoice_status()) {
				selectedStr += (info.getChoice_summary() + ",");
			} else {
				flag = 2;
			}
		}
		if (flag == 1) {
			repeat.setText("每天");
		} else if (flag == 2) {
			repeat.setText("每周：" + selectedStr);
		}
	}

	/**
	 * Validation runs in field order and stops at the first empty field with a toast, so only one
	 * message shows per attempt.
	 */
	private void save() throws Exception {
		if (appointment_date_e.getText() == null
				|| "".equals(appointment_date_e.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约日期不能为空", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (appointment_start_time.getText() == null
				|| "".equals(appointment_start_time.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约开始时间不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (appointment_end_time.getText() == null
				|| "".equals(appointment_end_time.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约结束时间不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (appointment_type_e.getText() == null
				|| "".equals(appointment_type_e.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约类型不能为空", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (appointment_price_e.getText() == null
				|| "".equals(appointment_price_e.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约价格不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (appointment_num_e.getText() == null
				|| "".equals(appointment_num_e.getText().toString().trim())) {
			Toast.makeText(getCurrentActivity(), "预约数量不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject mainjsonobject = new JSONObject();
		JSONObject subjsonobject = new JSONObject();
		try {
			// Date and time texts are joined with a space to fit getTime's pattern; for example,
			// the default start gives the date followed by 08:00.
			String starttime = appointment_date_e.getText().toString() + " "
					+ appointment_start_time.getText().toString();
			String endtime = appointment_date_e.getText().toString() + " "
					+ appointment_end_time.getText().toString();
			// Text that getTime cannot parse is sent as 0 seconds.
			long s = getTime(starttime);
			long e = getTime(endtime);
			subjsonobject.put("starttime", s);
			subjsonobject.put("endtime", e);
			// An unrecognised label maps to null, and org.json's put with a null value removes the
			// key, so slot_type is then left out of the request.
			subjsonobject.put("slot_type", get_appointment_type(appointment_type_e.getText().toString()));
			// Price and capacity are sent as the raw strings typed, not as numbers.
			subjsonobject.put("price", appointment_price_e.getText().toString());
			subjsonobject.put("capacity", appointment_num_e.getText().toString());
			mainjsonobject.put("time_slot", subjsonobject);
		} catch (JSONException e) {
			// A JSON failure is only logged; the request below is still sent with whatever keys
			// were added before it.
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// A missing result or body is ignored without feedback.
				if (httpResult == null || httpResult.getJsonObject() == null)
					return;
				JSONObjectProxy json = httpResult.getJsonObject();
				Integer success = json.getIntOrNull("success");
				String message = json.getStringOrNull("message");
				JSONObjectProxy data = json.getJSONObjectOrNull("data");
				// Success requires the code 0 and a data object; any other combination, including
				// a missing code, shows the server message instead.
				if (success != null && success == 0 && data != null) {
					Intent intent = new Intent();
					AddAppointmentActivity.this.setResult(RESULT_OK, intent);
					AddAppointmentActivity.this.finish();
				} else
					Toast.makeText(AddAppointmentActivity.this.getCurrentActivity(), message,
							Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError == null)
					return;
				int code = httpError.getErrorCode();
				// Only error code 101 produces a network-error toast; other errors pass silently.
				if (code == 101)
					Toast.makeText(AddAppointmentActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		// The body is the time_slot wrapper serialised to text, sent as JSON under the function id
		// time_slots.
		httpSetting.setJsonParams(mainjsonobject.toString());
		httpSetting.setFunctionId("time_slots");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	// seconds since the epoch, 0 if the text can't be parsed
	private long getTime(String ts) {
		// The pattern is parsed in the device's default time zone, and dividing the milliseconds
		// by 1000 drops sub-second precision; for example, 1500 ms becomes 1.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d;
		long l = 0;
		try {
			d = sdf.parse(ts);
			l = d.getTime() / 1000;
		} catch (ParseException e) {

		}
		return l;
	}

	/**
	 * Maps the labels for morning and afternoon to morning and afternoon; any other value,
	 * including null, returns null.
	 */
	private String get_appointment_time_slot(String value) {
		String return_value = null;
		if (value != null) {
			if ("上午".equals(value))
				return_value = "morning";
			else if ("下午".equals(value))
				return_value = "afternoon";
		}
		return return_value;
	}

	/**
	 * Maps the three clinic type labels offered in initView to normal, special and expert;
	 * anything else yields null.
	 */
	private String get_appointment_type(String value) {
		String return_value = null;
		if (value != null) {
			if ("普通门诊".equals(value))
				return_value = "normal";
			else if ("特需门诊".equals(value))
				return_value = "special";
			else if ("专家门诊".equals(value))
				return_value = "expert";
		}
		return return_value;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed pickers change nothing here, and super still receives every result.
		if (resultCode == Activity.RESULT_OK) {
			// The string picker's request code is shared by the type and reminder pickers, so the
			// returned "name" decides which field receives the value.
			if (requestCode == SelectStringActivity.SelectStringRequestCode) {
				String name = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				if ("appointment_type".equals(name)) {
					appointment_type_e.setText(value);
				} else if ("reminder_time".equals(name)) {
					reminder_time.setText(value);
				}
			} else if (requestCode == SelectDateActivity.SelectDateRequestCode) {
				String name = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				// Only a result tagged appointment_date is applied.
				if ("appointment_date".equals(name)) {
					appointment_date_e.setText(value);
				}
			} else if (requestCode == MultiChoiceActivity.MultiChoiceRequestCode) {
				// The returned list replaces the previous one, so later picker launches start from
				// this selection.
				repeatTimes = data
						.getParcelableArrayListExtra("choices");
				setRepeatView();
			} else if (requestCode == SelectHourMinActivity.SelectHourMinCode) {
				String name = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				// The hour is the text before the colon, for example 09:30 gives 9, and it updates
				// the matching bound alongside the label.
				int hour_value = Integer.valueOf(value.split(":")[0]);
				if ("appointment_start_time".equals(name)) {
					appointment_start_time.setText(value);
					start_hour = hour_value;
				} else if ("appointment_end_time".equals(name)) {
					appointment_end_time.setText(value);
					end_hour = hour_value;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
