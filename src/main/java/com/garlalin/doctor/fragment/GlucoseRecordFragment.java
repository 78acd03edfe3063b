/*
 * Shows a patient's glucose records as a paged list with pull-to-refresh and pull-to-load-more,
 * and opens a details screen when a row is tapped. init writes 0 under the "glucose" key of the
 * "androidClient" preferences, reads the patient id from the host activity and builds the list; if
 * no records are cached yet it requests page 1. Every request goes through loadGlucoseRecordList,
 * which reads the shared currentPage field: onRefresh resets it to 1, onLoadMore increments it,
 * and a failed request steps it back. Page 1 results replace the adapter's rows, while later pages
 * are appended to them.
 */
package com.garlalin.doctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.GlucoseRecordActivity;
import com.garlalin.doctor.activity.GlucoseRecordDetailsActivity;
import com.garlalin.doctor.adapter.GlucoseRecordAdapter;
import com.garlalin.doctor.bean.GlucoseRecord;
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
 * 血糖记录
 * 
 */
public class GlucoseRecordFragment extends GlucoseBaseFragment implements XListView.IXListViewListener {

	private XListView glucose_record_list;
	private RelativeLayout no_glucose_layout;
	private GlucoseRecordAdapter adapter;
	/**
	 * Taken from the host activity in init and placed in the request path.
	 */
	private int patient_id;
	private String timeDomain;
	private int timeDomainId;
	/**
	 * Holds only the most recent page returned by the server, not every row the adapter shows,
	 * because each response overwrites it.
	 */
	private List<GlucoseRecord> list;
	/**
	 * 1-based page number sent as the "page" query value; it is 1 for the first page and for every
	 * refresh.
	 */
	private int currentPage;
	/**
	 * Sent as "limit", and also compared with each response's size to decide whether another page
	 * may exist.
	 */
	private final int page_size = 10;
	private final int UPDATE_SIGN = 1;
	private int clickPosition;
	public static final int GLUCOMETER = 2;
	/**
	 * Decides whether the extra tip is shown alongside the empty-state layout on page 1.
	 */
	private boolean isBindGlucoseDevice = false;
	private TextView no_glucose_data_tips;

	public GlucoseRecordFragment() {
	}

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		View currentView = inflater.inflate(R.layout.glucose_records_layout, container, false);
		// The host must be a GlucoseRecordActivity, or this cast throws ClassCastException.
		setCurrentActivity((GlucoseRecordActivity) getActivity());
		return currentView;
	}

	@Override
	protected void init(View currentView, Bundle savedInstanceState) {
		// commit writes synchronously, so the stored 0 is in place before the view is built.
		getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putInt("glucose", 0).commit();
		patient_id = getCurrentActivity().getPatient_id();
		initView(currentView);
	}

	private void initView(View currentView) {
		no_glucose_layout = (RelativeLayout) currentView.findViewById(R.id.no_glucose_record_layout);
		no_glucose_data_tips = (TextView) currentView.findViewById(R.id.no_glucose_data_tips);
		glucose_record_list = (XListView) currentView.findViewById(R.id.glucose_record_list);
		// The adapter is kept across view recreation, so rows already loaded survive and are
		// re-attached to the new list view.
		if (adapter == null) {
			adapter = new GlucoseRecordAdapter(getCurrentActivity());
		}
		glucose_record_list.setPullRefreshEnable(true);
		// Load-more stays off until a response or the cached list shows a full page.
		glucose_record_list.setPullLoadEnable(false);
		glucose_record_list.setXListViewListener(this);
		glucose_record_list.setAdapter(adapter);
		glucose_record_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickPosition = position;
				Intent intent = new Intent(getCurrentActivity(), GlucoseRecordDetailsActivity.class);
				Bundle bundle = new Bundle();
				if (timeDomain != null && timeDomain.toString().trim().length() != 0) {
					// The tapped position is shifted down by one before indexing the adapter, so
					// position 1 opens the first record.
					GlucoseRecord glucoseRecord = adapter.getItem(position - 1);
					// When a time domain is set, its id overwrites the record's type before the
					// record is passed to the details screen.
					glucoseRecord.setType(timeDomainId);
					bundle.putSerializable("GLUCOSE_RECORD", glucoseRecord);
				} else {
					bundle.putSerializable("GLUCOSE_RECORD", adapter.getItem(position - 1));
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, UPDATE_SIGN);
			}
		});
		// A cached list means the view is being recreated: only the load-more state is restored
		// and no request is sent.
		if (null != list && list.size() > 0) {
			if (list.size() < page_size) {
				glucose_record_list.setPullLoadEnable(false);
			} else {
				glucose_record_list.setPullLoadEnable(true);
			}
		} else {
			currentPage = 1;
			loadGlucoseRecordList(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadGlucoseRecordList(boolean isShow_progressbar) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onEnd(HttpResult result) {
				glucose_record_list.stopLoadMore();
				glucose_record_list.stopRefresh();
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				String date = simpleDate.format(new Date());
				glucose_record_list.setRefreshTime(date);
				if (null != result && null != result.getJsonObject()) {
					JSONObjectProxy jo = result.getJsonObject();
					// A success value of 0 marks a good response; any other value shows the
					// server's message as a toast.
					int success = jo.getIntOrNull("success");
					String message = jo.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy ja = jo.getJSONArrayOrNull("data");
						if (null != ja) {
							Gson gson = new Gson();
							list = gson.fromJson(ja.toString(), new TypeToken<List<GlucoseRecord>>() {
							}.getType());
							// A full page suggests more data: 10 rows enable load-more, while 7
							// rows disable it.
							if (null != list && list.size() >= page_size) {
								glucose_record_list.setPullLoadEnable(true);
							} else {
								glucose_record_list.setPullLoadEnable(false);
							}
							if (null != list && list.size() > 0) {
								no_glucose_layout.setVisibility(View.GONE);
								// Page 1 replaces the adapter's rows, so a refresh drops stale
								// entries; later pages are appended.
								if (currentPage == 1) {
									adapter.setItemData(list);
								} else {
									adapter.addData(list);
								}
							} else {
								// The empty layout is shown only for page 1, so an empty later
								// page leaves existing rows on screen.
								if (currentPage == 1) {
									no_glucose_layout.setVisibility(View.VISIBLE);
									// 判断是否有血糖设备
									if (isBindGlucoseDevice) {
										no_glucose_data_tips.setVisibility(View.VISIBLE);
									} else {
										no_glucose_data_tips.setVisibility(View.GONE);
									}
								}
							}
						} else {
							glucose_record_list.setPullLoadEnable(false);
						}
					} else {
						// Rolls back the page that was tried: if page 3 fails, currentPage returns
						// to 2 and the next load-more asks for page 3 again.
						if (currentPage > 1) {
							currentPage--;
						}
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (currentPage > 1) {
						currentPage--;
					}
					glucose_record_list.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(HttpError error) {
				if (currentPage > 1) {
					currentPage--;
				}
			}
		};
		// Only the first load from initView shows the progress bar; refresh and load-more use the
		// list's own indicators.
		httpTask.setShow_progressbar(isShow_progressbar);
		HttpSetting httpSetting = new HttpSetting();
		// For patient 12 on page 2 the path is "patients/12/records/new_list?page=2&limit=10".
		httpSetting.setFunctionId("patients/" + patient_id + "/records/new_list?page=" + currentPage + "&limit="
				+ page_size);
		httpSetting.setUrl("https://work.doctor-service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		loadGlucoseRecordList(false);
	}

	@Override
	public void onLoadMore() {
		currentPage++;
		loadGlucoseRecordList(false);
	}

	/**
	 * Maps a time-slot code to its label: 0 fasting, 1 after breakfast, 2 before lunch, 3 after
	 * lunch, 4 before dinner, 5 after dinner, 6 bedtime, 7 early morning, 8 night, 9 an empty
	 * label, and any other value "random".
	 */
	private String convertType(int type) {
		String typeS = "";
		switch (type) {
			case 0: {
				typeS = "空腹";
				break;
			}
			case 1: {
				typeS = "早餐后";
				break;
			}
			case 2: {
				typeS = "午餐前";
				break;
			}
			case 3: {
				typeS = "午餐后";
				break;
			}
			case 4: {
				typeS = "晚餐前";
				break;
			}
			case 5: {
				typeS = "晚餐后";
				break;
			}
			case 6: {
				typeS = "睡前";
				break;
			}
			case 7: {
				typeS = "凌晨";
				break;
			}
			case 8: {
				typeS = "夜间";
				break;
			}
			case 9: {
				typeS = "";
				break;
			}
			default: {
				typeS = "随机";
			}
		}
		return typeS;
	}
}
