/*
 * Lists a patient's blood pressure records page by page with pull-to-refresh and load-more, and
 * opens a detail screen for a tapped record. initView restores rows cached in infos or requests
 * page 1. loadBloodPressureRecordList requests currentPage, and its callback replaces or appends
 * adapter rows, advances the page and turns load-more on or off. onRefresh and an OK return from
 * the detail screen restart at page 1, while onLoadMore reuses the counter.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.BloodPressureActivity;
import com.garlalin.doctor.activity.BloodPressureDetailActivity;
import com.garlalin.doctor.adapter.BloodPressureRecordAdapter;
import com.garlalin.doctor.bean.BloodPressureInfoRecord;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 血压【记录】页面
 */
public class BloodPressureRecordFragment extends BloodPressureBaseFragment
		implements XListView.IXListViewListener {

	private BloodPressureRecordAdapter adapter;
	private XListView blood_pressure_record_list;

	/**
	 * Rows in a full page; a response with fewer rows than this turns load-more off.
	 */
	private int page_size = 10;
	/**
	 * Page the next request asks for; it is reset to 1 before any fresh load.
	 */
	private int currentPage;

	/**
	 * Copy of the adapter rows taken after each response, so a rebuilt view can refill the list
	 * without a request.
	 */
	List<BloodPressureInfoRecord> infos;

	private int patient_id;

	private final int UPDATE = 1;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.blood_pressure_record_layout,
				container, false);
		setCurrentActivity((BloodPressureActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		initView(view);
	}

	private void initView(View view) {
		patient_id = getCurrentActivity().getPatient_id();
		blood_pressure_record_list = (XListView) view
				.findViewById(R.id.blood_pressure_record_list);
		adapter = new BloodPressureRecordAdapter(getCurrentActivity());

		blood_pressure_record_list.setPullRefreshEnable(true);
		// 设置不让滚动就点击加载更多
		blood_pressure_record_list.setPullLoadEnable(false);
		blood_pressure_record_list.setXListViewListener(this);
		blood_pressure_record_list.setAdapter(adapter);
		blood_pressure_record_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getCurrentActivity(),
								BloodPressureDetailActivity.class);
						intent.putExtra("position", position);
						// The record is read at position - 1, one less than the raw position that
						// goes into the "position" extra.
						intent.putExtra("info",
								adapter.getItem(position - 1));
						startActivityForResult(intent, UPDATE);

					}
				});

		if (infos != null && infos.size() > 0) {
			adapter.addData(infos);
			// A cached count that is a whole number of pages may have more rows behind it: 20 rows
			// leave load-more on, 23 rows turn it off.
			if (infos.size() % page_size != 0) {
				blood_pressure_record_list.setPullLoadEnable(false);
			} else {
				blood_pressure_record_list.setPullLoadEnable(true);
			}
		} else {
			currentPage = 1;
			loadBloodPressureRecordList(true);
		}
	}

	private void loadBloodPressureRecordList(boolean show) {

		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult result) {
				// Both indicators stop on every response, since this one callback serves refresh
				// and load-more alike.
				blood_pressure_record_list.stopLoadMore();
				blood_pressure_record_list.stopRefresh();

				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new Date());

				blood_pressure_record_list.setRefreshTime(date);

				if (result == null || result.getJsonObject() == null) {
					blood_pressure_record_list.setPullLoadEnable(false);
				} else {
					JSONObjectProxy json = result.getJsonObject();
					int error_code = json.getIntOrNull("success");
					String error_msg = json.getStringOrNull("message");
					// A "success" of 0 marks an accepted request; any other value shows the
					// server's message and leaves the page counter unchanged.
					if (error_code == 0) {
						// Advances only after a successful request, so the next load-more asks for
						// the page after the one just received.
						currentPage++;
						JSONArrayPoxy data = json.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();
							List<BloodPressureInfoRecord> list = gson
									.fromJson(
											data.toString(),
											new TypeToken<List<BloodPressureInfoRecord>>() {
											}.getType());
							if (list != null && list.size() >= page_size) {
								blood_pressure_record_list
										.setPullLoadEnable(true);
							} else {
								blood_pressure_record_list
										.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								// The counter is already incremented, so 2 means page 1 just
								// arrived and its rows replace the list, while later pages append.
								// For example, refresh sets 1, the response raises it to 2, and
								// setItemData runs.
								if (currentPage == 2) {
									adapter.setItemData(list);
								} else {
									adapter.addData(list);
								}
							} else if (list != null && currentPage == 2) {
								adapter.setItemData(list);
							}
						} else {
							blood_pressure_record_list.setPullLoadEnable(false);
						}
					} else {
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after every branch of this callback, failures included, so the cache
				// matches what the adapter holds.
				infos = adapter.getData();
			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
			}

		};

		task.setShow_progressbar(show);

		HttpSetting setting = new HttpSetting();
		setting.setFunctionId("patients/" + patient_id
				+ "/hypertensions/list_redaction?page=" + currentPage);
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);

		task.executes(setting);

	}

	@Override
	public void onRefresh() {
		// Resetting to 1 makes the response replace the list instead of appending to it.
		currentPage = 1;
		loadBloodPressureRecordList(false);
	}

	@Override
	public void onLoadMore() {
		// No reset here: currentPage already points at the page after the last one received.
		loadBloodPressureRecordList(false);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the detail screen's request code together with RESULT_OK triggers a reload; the
		// super call still sees every result.
		if(resultCode == Activity.RESULT_OK && requestCode == UPDATE){
			currentPage = 1;
			loadBloodPressureRecordList(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
