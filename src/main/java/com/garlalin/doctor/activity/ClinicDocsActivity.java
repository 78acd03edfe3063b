/*
 * Lists the patients of one clinic doctor in pages of ten, with pull-to-refresh and load-more. The
 * doctor's id and the display title arrive as intent extras. loadData builds the request from
 * current_page and parses the data array with Gson. It replaces the adapter contents on page 1 and
 * appends them otherwise. onRefresh resets the page to 1 before loading, while onLoadMore reuses
 * whatever page the last successful response left.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientAtDoctorsAdapter;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

/**
 * 诊所医生的患者列表
 */
public class ClinicDocsActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	private String title;
	private int doctor_id;
	private PatientAtDoctorsAdapter adapter;
	/**
	 * This value only decides whether more pages may exist. The request URL hard-codes limit=10,
	 * so the two must change together.
	 */
	private int page_size = 10;
	private int current_page = 1;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.contact_myclinic_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getInt returns 0 when the doctor_id extra is absent.
		doctor_id = bundle.getInt("doctor_id");
		title = bundle.getString("doctors");
		setTitleText(title);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			public void onClick(View v) {
				ClinicDocsActivity.this.finish();
			}
		});
		initView();
		loadData(true);
	}

	private void loadData(boolean isshowProgressBar) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int all) {

			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(ClinicDocsActivity.this.getCurrentActivity(), "网络连接错误，请稍候再试",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onEnd(final HttpResult result) {
				// Both loading indicators are stopped on every response, whether it came from
				// refresh or load-more.
				listView.stopLoadMore();
				listView.stopRefresh();
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy objectProxy = result.getJsonObject();
					int success = objectProxy.getIntOrNull("success");
					String message = objectProxy
							.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy dataArray = objectProxy
								.getJSONArrayOrNull("data");
						if (dataArray != null) {
							Gson gson = new Gson();
							TypeToken<List<PatientInfo>> typeToken = new TypeToken<List<PatientInfo>>() {
							};
							List<PatientInfo> list = gson.fromJson(dataArray.toString(), typeToken.getType());
							// A full page of 10 items enables load-more. A short page, for example
							// 7 items, marks the end and disables it.
							if((list != null) && (list.size() >= page_size)){
								listView.setPullLoadEnable(true);
							}else{
								listView.setPullLoadEnable(false);
							}
							if (list != null) {
								// Page 1 replaces the adapter data so that a refresh drops old
								// rows; later pages are appended.
								if(current_page == 1){
									adapter.setData(list);
								}else{
									adapter.addData(list);
								}
							}
						}
						// Advances only after a successful response, so the next load-more asks
						// for the following page.
						current_page++;
					} else {
						Toast.makeText(ClinicDocsActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// A result without a JSON object disables load-more.
					listView.setPullLoadEnable(false);
				}		
			}
		};
		httpTask.setShow_progressbar(isshowProgressBar);
		HttpSetting httpSetting = new HttpSetting();
		// current_page goes into the query string here, so its value at call time selects the
		// page.
		httpSetting.setFunctionId("clinic/doctors/" + doctor_id + "/patients?page="+current_page+"&limit=10");
		httpSetting.setUrl("https://work.clinic-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.execute(httpSetting);
	}

	private void initView() {
		adapter = new PatientAtDoctorsAdapter(getCurrentActivity());
		listView = (XListView) findViewById(R.id.myclinic_contact_list);
		// 开启下拉刷新和上拉加载功能
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(getCurrentActivity(),
						ClinicDoctorsActivity.class);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Resetting to 1 makes the response replace the list instead of appending to it.
		current_page = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		loadData(false);
	}

}
