/*
 * Shows patients in one of three modes, chosen by the "type" extra: the members of one group read
 * from the local database, a list of patient ids passed in the intent, or a doctor's patients.
 * Tapping a row opens PatientDetailActivity with that patient's uid. Pull-to-refresh and load-more
 * on the XListView start off; doctor mode turns load-more on and stores doctor_id. loadPatients
 * fetches one page of a doctor's patients, replacing the list on page 1 and appending on later
 * pages.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ContactAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;
import com.garlalin.doctor.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatientListActivity extends BaseActivity implements
		IXListViewListener {

	/**
	 * Values compared against the "type" extra; an unknown or missing type leaves the list empty.
	 */
	public static String GROUP_TYPE = "group_type";
	public static String DOCTOR_TYPE = "doctor_type";
	public static String PATIENTS_TYPE = "patients_types";

	private XListView patient_list;
	private ContactAdapter adapter;

	private String type;
	/**
	 * The page number sent to the server; page 1 decides between replacing and appending the
	 * loaded rows.
	 */
	private int current_page = 1;
	/**
	 * Both the limit sent to the server and the size that counts as a full page when deciding
	 * whether load-more stays on.
	 */
	private int page_size = 10;

	private List<PatientInfo> patients;

	private int doctor_id;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		type = getIntent().getStringExtra("type");
		
		setTitleText("群发成员");
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initView();
	}

	private void initView() {

		patient_list = (XListView) findViewById(R.id.patient_list);
		adapter = new ContactAdapter(PatientListActivity.this.getCurrentActivity());

		patient_list.setPullRefreshEnable(false);
		patient_list.setPullLoadEnable(false);
		patient_list.setXListViewListener(this);
		patient_list.setAdapter(adapter);
		patient_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getCurrentActivity(),
						PatientDetailActivity.class);
				// XListView puts its header row at position 0, so the adapter index is one less
				// than the clicked position.
				intent.putExtra("patient_id", adapter.getItem(position - 1)
						.getUid());
				startActivity(intent);
			}
		});
		if(type!=null){
			if(GROUP_TYPE.equals(type)){
				// The group in the intent may be out of date, so when it has a positive id a fresh
				// copy is read by id and type. If that lookup returns null, or the group has no
				// patient ids, the list stays empty.
				GroupingInfo group = this.getIntent().getParcelableExtra("group");
				if(group!=null&&group.getId()>0){
					group = GroupDBHelper.getGroup(this.getUser_name(),group.getId(),group.getType(),PatientListActivity.this.getCurrentActivity());
				}
				if(group!=null&&group.getPatient_ids()!=null&&group.getPatient_ids().size()>0){
					ArrayList<Integer> patient_ids = group.getPatient_ids();
					patients = PatientDBHelper.getPatients(
							PatientListActivity.this.getUser_name(), patient_ids, PatientListActivity.this.getCurrentActivity());
					adapter.setData(patients);
				}
			}else if(DOCTOR_TYPE.equals(type)){
				patient_list.setPullLoadEnable(true);
				doctor_id = this.getIntent().getIntExtra("doctor_id",0);
			}else if(PATIENTS_TYPE.equals(type)){
				// The ids are passed straight to the database lookup, with no check that the extra
				// is present.
				ArrayList<Integer> patient_ids = this.getIntent().getIntegerArrayListExtra("patient_ids");
				patients = PatientDBHelper.getPatients(
						PatientListActivity.this.getUser_name(), patient_ids, PatientListActivity.this.getCurrentActivity());
				adapter.setData(patients);
			}
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * show controls whether HttpTask displays its progress bar during the request.
	 */
	private void loadPatients(boolean show) {
		HttpTask httpTask = new HttpTask(PatientListActivity.this.getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(PatientListActivity.this.getCurrentActivity(), "网络连接错误，请稍候再试",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Both loading indicators stop before any parsing, so they stop whatever the
				// response holds.
				patient_list.stopLoadMore();
				patient_list.stopRefresh();
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult
							.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy arrayPoxy = jsonObjectProxy
								.getJSONArrayOrNull("data");
						if (arrayPoxy != null) {
							Gson gson = new Gson();
							TypeToken<List<PatientInfo>> typeToken = new TypeToken<List<PatientInfo>>() {
							};
							List<PatientInfo> datas = gson.fromJson(
									arrayPoxy.toString(), typeToken.getType());
							// A full page, for example 10 rows with a limit of 10, means more rows
							// may follow, so load-more is turned on. A short page such as 7 rows
							// turns it off.
							if (datas != null && datas.size() >= page_size) {
								patient_list.setPullLoadEnable(true);
							} else {
								patient_list.setPullLoadEnable(false);
							}
							if (datas != null && datas.size() > 0) {
								// On page 1 the rows replace the list; on later pages they are
								// appended. An empty page changes nothing.
								if (current_page == 1) {
									adapter.setData(datas);
								} else {
									adapter.addData(datas);
								}
							}

						} else {
							patient_list.setPullLoadEnable(false);
						}
						if (adapter.getCount() > 0) {
						}
					} else {
						Toast.makeText(PatientListActivity.this.getCurrentActivity(),
								message, Toast.LENGTH_LONG).show();
					}
				} else {
					patient_list.setPullLoadEnable(false);
				}
			}
		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		// The path carries the doctor id and the page and limit values, for example
		// clinic/doctors/5/patients?page=1&limit=10.
		httpSetting.setFunctionId("clinic/doctors/" + doctor_id
				+ "/patients?page=" + current_page + "&limit=" + page_size);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.execute(httpSetting);
	}

}
