/*
 * Shows the bookings for one time slot in a ListView backed by AppointmentPatientAdapter; the slot
 * id arrives as the int extra time_slot_id. init sets the title and back button, then initView
 * wires the list and the error panel and starts the first load. loadData sends a JSON request
 * through HttpTask, and its onEnd and onError callbacks choose between the list, an empty panel
 * and a network-error panel. The error panel has a retry button that calls loadData again. The
 * list and the error panel share one place on screen, and each of the three view helpers makes
 * exactly one of them visible.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.AppointmentPatientAdapter;
import com.garlalin.doctor.bean.PatientAppointment;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class AppointmentDetailListActivity extends BaseActivity {

	private ListView appoint_list;
	private int time_slot_id;
	private AppointmentPatientAdapter adapter;
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.appoint_detail_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Defaults to 0 when the extra is absent, and the request path is then built with 0 as the
		// slot id.
		time_slot_id = getIntent().getIntExtra("time_slot_id", 0);
		setTitleText(R.string.appointment_detail);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}
	
	private void initView() {
		appoint_list = (ListView) findViewById(R.id.appoint_list);
		// The adapter is set before any load so that onEnd and onError can read its count. It
		// starts empty, so a failed first load shows the error panel rather than a toast.
		adapter = new AppointmentPatientAdapter(getCurrentActivity());
		appoint_list.setAdapter(adapter);
		// Must run before loadData, since the callbacks use error_layout, error_img, error_text
		// and retry.
		initErrorView();
		loadData();
	}
	
	//====================空数据和错误页面相关方法 开始===========================
	private void initErrorView() {
		error_layout = (RelativeLayout)findViewById(R.id.error_layout);
		error_img = (ImageView)findViewById(R.id.error_img);
		error_text = (TextView)findViewById(R.id.error_text);
		retry = (Button)findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
	}
	
	private void disableErrorView(){
		appoint_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Used only when there are no rows to keep, and it shows the retry button so the user can call
	 * loadData again.
	 */
	private void setErrorView(){
		appoint_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("网络不给力");
		error_img.setImageResource(R.drawable.no_wifi);
		retry.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Retry is hidden here because an empty but successful answer is not a failure.
	 */
	private void setEmptyView(){
		appoint_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("当前时间段没有预约");
		error_img.setImageResource(R.drawable.empty);
		retry.setVisibility(View.GONE);
	}
	//====================空数据和错误页面相关方法 结束===========================
	
	private void loadData() {
		HttpTask task = new HttpTask(getCurrentActivity()) {
			
			@Override
			public void onStart() {

			}
			
			@Override
			public void onProgress(int progress, int max) {

			}
			
			@Override
			public void onError(HttpError error) {
				// 101: network error
				if (error != null) {
					// Other error codes, and a null error, change nothing on screen. If rows are
					// already shown, the old data stays and only a toast appears; if there are
					// none, the error panel replaces the list.
					if (error.getErrorCode() == 101) {
						if (adapter.getCount() > 0) {
							Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
						} else {
							setErrorView();
						}
					}
				}
			}
			
			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					// A success value of 0 means the request was accepted. Any other value shows
					// the server's message as a toast and leaves the current view as it is.
					int success = json.getIntOrNull("success");
					String ms = json.getStringOrNull("message");
					if (success == 0) {
						disableErrorView();
						JSONArrayPoxy data = json.getJSONArrayOrNull("data");
						// When data is missing, the adapter keeps its previous rows, so a retry
						// that returns no data array still shows what was loaded before.
						if (data != null) {
							Gson gson = new Gson();
							// Gson maps each JSON object in the array to a PatientAppointment. The
							// anonymous TypeToken subclass keeps the generic List type that
							// erasure would otherwise lose.
							List<PatientAppointment> patient_list = gson.fromJson(data.toString(), new TypeToken<List<PatientAppointment>>(){}.getType());
							adapter.setData(patient_list);
						}
						// Decides by the adapter's count after setData: an empty array gives the
						// empty panel, while three bookings show the list.
						if (adapter.getCount() > 0) {
							disableErrorView();
						} else {
							setEmptyView();
						}
					} else {
						Toast.makeText(getCurrentActivity(), ms, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		HttpSetting setting = new HttpSetting();
		// The slot id goes into the path, so id 42 requests time_slots/42/bookings.
		setting.setFunctionId("time_slots/" + time_slot_id + "/bookings");
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		task.executes(setting);
	}
}
