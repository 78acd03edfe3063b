/*
 * Lets the user pick patients who are not yet in a group and add them to that group on the server.
 * init reads the group from the launching intent and builds the list. loadPatientNoInGroup fills
 * the list from the local patient database one page at a time, and toggles between the list and an
 * empty view. Pressing add runs addPatientToGrouping, which collects the checked patients,
 * serializes the group with their ids appended and sends it. Only when the server reports success
 * does the in-memory group keep the new ids; it is then saved locally and the activity finishes
 * with RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientSelectAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class AddPatientToGroupActivity extends BaseActivity
		implements XListView.IXListViewListener{
	
	/**
	 * Group passed in as a Parcelable under the "group" extra; when it is null, loading does
	 * nothing. Its patient id list is extended only briefly while the request body is built.
	 */
	private GroupingInfo group;
	
	private XListView patient_list;
	private PatientSelectAdapter adapter;
	
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;
	
	private TextView add;
	
	/**
	 * Rows requested per database page; a page shorter than this marks the end of paging.
	 * current_page starts at 1 and is advanced by onLoadMore.
	 */
	private int page_size = 500;
	private int current_page = 1;
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_patient_to_group_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		this.group = getIntent().getParcelableExtra("group");
		setTitleText(R.string.add_patient);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					finish();
			}
		});
		
		initView();
	}

	private void initView(){
		add = (TextView)findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPatientToGrouping();
			}
		});
		
		patient_list = (XListView)findViewById(R.id.patient_list);
		// Only pull-up paging is used; pull-down refresh is switched off.
		patient_list.setPullRefreshEnable(false);
		patient_list.setPullLoadEnable(true);
		patient_list.setXListViewListener(this);
		
		adapter = new PatientSelectAdapter(getCurrentActivity());
		patient_list.setAdapter(adapter);
		
		initErrorView();		
		
		loadPatientNoInGroup();
	}
	
	private void initErrorView(){
		this.error_layout = (RelativeLayout)findViewById(R.id.error_layout);
		this.error_img = (ImageView)findViewById(R.id.error_img);
		this.error_text = (TextView)findViewById(R.id.error_text);
		this.retry = (Button)findViewById(R.id.retry);
		this.retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	
	private void disableErrorView(){
		this.patient_list.setVisibility(View.VISIBLE);
		this.error_layout.setVisibility(View.GONE);
		this.add.setVisibility(View.VISIBLE);
	}
	
	private void setEmptyView(){
		this.patient_list.setVisibility(View.GONE);
		this.error_layout.setVisibility(View.VISIBLE);
		this.error_text.setText("没有患者");
		this.error_img.setImageResource(R.drawable.no_group);
		this.retry.setVisibility(View.GONE);
		this.add.setVisibility(View.GONE);
	}
	
	private void loadPatientNoInGroup(){
		if(group != null){
			// When the group already has members, the query excludes their ids; otherwise every
			// patient of the current user is eligible.
			List<PatientInfo> patients = null;
			if(group.getPatient_ids() != null && group.getPatient_ids().size() > 0){
				patients = PatientDBHelper.getUnPatients(
						getUser_name(),group.getPatient_ids(),getCurrentActivity(),
							current_page,page_size);
			}else{
				patients = PatientDBHelper.getPatients(getUser_name(),getCurrentActivity(),
						current_page,page_size);
			}
			// The footer's loading state is ended before deciding whether more pages remain.
			this.patient_list.stopLoadMore();
			if(patients != null && patients.size() > 0){
				// For example, with page_size 500 and 120 rows returned, this is the last page, so
				// load-more is disabled.
				if(patients.size() < page_size){
					this.patient_list.setPullLoadEnable(false);
				}
				// The first page replaces the adapter content; later pages append to it.
				if (this.current_page == 1) {
					adapter.setData(patients);
				} else {
					adapter.addData(patients);
				}
				
			}else{
				this.patient_list.setPullLoadEnable(false);
			}
			// Decided by the adapter's total rather than by this page, so an empty later page
			// keeps the earlier rows visible.
			if(adapter.getCount() <= 0){
				setEmptyView();
			}else{
				disableErrorView();
			}
		}		
	}
	
	private void addPatientToGrouping(){
		List<PatientInfo> data = adapter.getData();
		// Nothing is sent when the list is empty or nothing is checked.
		if(data != null && data.size() > 0){
			List<PatientInfo> add_data = new ArrayList<PatientInfo>();
			for (PatientInfo info : data) {
				if(info.isChecked())
					add_data.add(info);
			}
			if(add_data != null && add_data.size() > 0){
				// The list must exist before ids can be appended for serialization.
				if(group.getPatient_ids() == null){
					ArrayList<Integer> patient_ids = new ArrayList<Integer>();
					group.setPatient_ids(patient_ids);
				}
				// Remembers where the new ids begin so they can be cut off again right after
				// serializing.
				final int old_size = group.getPatient_ids().size();
				final List<Integer> added_ids = new ArrayList<Integer>();
				for (PatientInfo info : add_data) {
					added_ids.add(info.getUid());
				}
				group.getPatient_ids().addAll(added_ids);
				
				GsonBuilder gb = new GsonBuilder();
				// With HTML escaping off, characters such as < or & in group fields go into the
				// JSON as they are.
				gb.disableHtmlEscaping();
				Gson gson = gb.create();				
				// The body holds the old ids followed by the added ones; for example, members
				// [3,7] plus checked patient 9 give [3,7,9].
				String json = gson.toJson(group);
				// The local group keeps only its current ids until the server accepts the new ones.
				group.getPatient_ids().subList(old_size, group.getPatient_ids().size()).clear();
				
				HttpTask httpTask = new HttpTask(getCurrentActivity()){

					@Override
					public void onStart() {
					}

					@Override
					public void onEnd(HttpResult httpResult) {
						if (httpResult != null && httpResult.getJsonObject() != null){
							JSONObjectProxy jSONObjectProxy = httpResult
									.getJsonObject();
							int success = jSONObjectProxy
									.getIntOrNull("success");
							String message = jSONObjectProxy
									.getStringOrNull("message");
							// A success value of 0 means accepted: the ids are appended again, the
							// group is stored locally and the screen closes with RESULT_OK.
							if(success == 0){
								group.getPatient_ids().addAll(added_ids);
								GroupDBHelper.insertOrUpdateGroup(getUser_name(), 
										group, getCurrentActivity());
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}else{
								// Any other value shows the server's message and leaves the screen
								// open, with the group unchanged, so the user can try again.
								Toast.makeText(getCurrentActivity(), message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					@Override
					public void onProgress(int totalByte, int downloadedByte) {
					}
					// Other error codes end without any feedback, and the group keeps its old ids.
					@Override
					public void onError(HttpError httpError) {
						// 101: network connection error
						if (httpError != null && httpError.getErrorCode() == 101) {
							Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
									Toast.LENGTH_SHORT).show();
						}
						
					}
				};
				HttpSetting httpSetting = new HttpSetting();
				// The request targets the group's own resource by its id, with the serialized
				// group as the JSON body.
				httpSetting.setFunctionId("groups/"+this.group.getId());
				httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		        httpSetting.setJsonParams(json.toString());
		        httpSetting.setType(ConstHttpProp.TYPE_JSON);
		        httpSetting.setHttp_type(3);
		        httpTask.executes(httpSetting);
			}
		}
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// The page counter is advanced before loading so that the result is appended instead of
		// replacing the list.
		this.current_page++;
		loadPatientNoInGroup();
	}
}
