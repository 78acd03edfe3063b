/*
 * Shows one patient's sleep-breath records as a paged list, loaded from the records endpoint of
 * the remote API. init reads the patient id and the device flag from the hosting activity's
 * intent, builds the views and loads the first page. Pull-to-refresh resets cur_page to 1 and
 * pull-up raises it, and both then call loadData. The error callback steps cur_page back. Tapping
 * a row opens the record screen, and a result flagged as updated reloads the list from page 1.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.SleepBreathListActivity;
import com.garlalin.doctor.activity.SleepBreathRecordActivity;
import com.garlalin.doctor.adapter.SleepBreathAdapter;
import com.garlalin.doctor.bean.SleepBreathRecord;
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

public class BreathRecordsFragment extends BreathBaseFragment implements XListView.IXListViewListener {
	
	private SleepBreathAdapter adapter;				// 睡眠呼吸暂停列表
	/**
	 * Page number sent with the next request; onLoadMore raises it before loading and a failed
	 * load past page 1 lowers it again.
	 */
	private int cur_page = 1;						// 当前页数
	/**
	 * Also sent as the limit query value; a reply with at least this many rows means more pages
	 * may follow.
	 */
	private int page_size = 10;						// 每页显示条数
	private int UPDATE = 1;
	private boolean isBindBreathDevice;				// 判断是否绑定睡眠设备呼吸
	private int patient_id;							// 患者id
	private View view;
	// 是否绑定睡眠呼吸设备标记
	private TextView is_bind_device;
	// 列表为空时显示的错误View
	private TextView error_text;
	// 睡眠呼吸列表
	private XListView listview;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		view = inflater.inflate(R.layout.fragment_breath_records, container, false);
		// The cast throws unless the host is a SleepBreathListActivity.
		setCurrentActivity((SleepBreathListActivity)getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		// A missing patient_id extra yields 0, which goes into the request path unchanged.
		isBindBreathDevice = getCurrentActivity().getIntent().getBooleanExtra("is_bind_device", false);
		patient_id = getCurrentActivity().getIntent().getIntExtra("patient_id", 0);
		initView();
		// cur_page is a fragment field that keeps its value across view rebuilds, so this initial
		// load runs only while paging is still at the first page.
		if (cur_page == 1) {
			loadData(true);
		}
	}

	private void initView() {
		is_bind_device = (TextView) view.findViewById(R.id.is_bind_device);
		error_text = (TextView) view.findViewById(R.id.error_text);
		listview = (XListView) view.findViewById(R.id.listview_sleep);
		listview.setPullRefreshEnable(true);
		listview.setPullLoadEnable(false);
		listview.setXListViewListener(this);
		// The adapter is created once and reused, so rows already loaded survive a rebuilt view.
		if (adapter == null) {
			adapter = new SleepBreathAdapter(getCurrentActivity());
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is shifted down by one before indexing the adapter.
				SleepBreathRecord item = adapter.getItem(position - 1);
				Intent intent = new Intent(getCurrentActivity(), SleepBreathRecordActivity.class);
				intent.putExtra("sleep_breath", item);
				startActivityForResult(intent, UPDATE);
			}
		});
		if (isBindBreathDevice) {
			is_bind_device.setVisibility(View.VISIBLE);
		} else {
			is_bind_device.setVisibility(View.GONE);
		}
	}
	
	private void setEmptyView() {
		error_text.setVisibility(View.VISIBLE);
		listview.setVisibility(View.GONE);
	}
	
	private void setDisEmptyView() {
		error_text.setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);
	}

	private void loadData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int current, int total) {

			}

			@Override
			public void onError(HttpError httpError) {
				listview.stopLoadMore();
				listview.stopRefresh();
				// Undoes the increment from onLoadMore so the next pull-up asks for the same page
				// again; page 1 is never lowered. Only error code 101 gets a toast, and other
				// errors end without a message.
				if (cur_page > 1) {
					cur_page--;
				}
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				listview.stopLoadMore();
				listview.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new Date());
				listview.setRefreshTime(date);
				if (httpResult != null) {
					if (httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObjectProxy = httpResult
								.getJsonObject();
						int success = jsonObjectProxy
								.getIntOrNull("success");
						String message = jsonObjectProxy
								.getStringOrNull("message");
						if (success == 0) {
							JSONArrayPoxy jsonArrayPoxy = jsonObjectProxy
									.getJSONArrayOrNull("data");
							if (jsonArrayPoxy != null) {
								Gson gson = new Gson();
								List<SleepBreathRecord> new_datas = gson.fromJson(
										jsonArrayPoxy.toString(),
										new TypeToken<List<SleepBreathRecord>>() {
										}.getType());
								// Pull-up loading stays on only after a full page: 10 rows enable
								// it, while 7 rows disable it and mark the end of the list.
								if (new_datas.size() >= page_size) {
									listview.setPullLoadEnable(true);
								} else {
									listview.setPullLoadEnable(false);
								}
								if (new_datas != null && new_datas.size() > 0) {
									setDisEmptyView();
									// Page 1 replaces the adapter rows, and later pages append to
									// them.
									if (cur_page == 1) {
										adapter.setData(new_datas);
									} else {
										adapter.addData(new_datas);
									}
								} else {
									// An empty later page leaves the shown rows as they are; only
									// an empty first page switches to the empty view.
									if (cur_page == 1) {
										adapter.setData(new_datas);
										setEmptyView();
									}
								}
							} else {
								if (cur_page == 1) {
									setEmptyView();
								}
							}
						} else {
							// A non-zero success code shows the server's message and leaves the
							// list unchanged.
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
		HttpSetting setting = new HttpSetting();
		// Page and limit go as query parameters on the function path, and patient_id selects whose
		// records are fetched.
		setting.setFunctionId("patients/" + patient_id + "/respirators/records?page=" + cur_page + "&limit=" + page_size);
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setHttp_type(1);
		setting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.setShow_progressbar(show);
		httpTask.execute(setting);
	}

	@Override
	public void onRefresh() {
		cur_page = 1;
		loadData(true);
	}

	@Override
	public void onLoadMore() {
		cur_page++;
		loadData(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Only a result from the record screen that is RESULT_OK and carries update=true
			// reloads from page 1.
			if (requestCode == UPDATE) {
				if (data != null) {
					boolean update = data.getBooleanExtra("update", false);
					if (update) {
						onRefresh();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
