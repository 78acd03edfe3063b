/*
 * Shows the bookings for one time slot as a paged list whose slot id comes from the launching
 * intent. Page 1 loads at start and on retry, and each load-more asks for the next page. A
 * response replaces the adapter data on page 1 and appends to it on later pages. Load-more stays
 * enabled only after a full page arrives. On failure currentPage is stepped back so the same page
 * can be requested again, and an overlay replaces the list for the empty and network-error states.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CallAdapter;
import com.garlalin.doctor.bean.CallInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.List;

public class CallListActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView call_list;
	private CallAdapter adapter;
	/**
	 * Read from the intent extra, defaulting to 0 when absent.
	 */
	private int call_time_slot_id;
	/**
	 * Compared with the number of items returned to decide whether another page may exist.
	 */
	private final int page_size = 10;
	/**
	 * Page counter starting at 1; onLoadMore increments it before the request, and failures undo
	 * that increment.
	 */
	private int currentPage;
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.call_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		call_time_slot_id = getIntent().getIntExtra("call_time_slot_id", 0);
		setTitleText(R.string.appointment_detail);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallListActivity.this.finish();
			}
		});
		initView();
	}

	private void initView() {
		call_list = (XListView) findViewById(R.id.call_list);
		adapter = new CallAdapter(getCurrentActivity(), call_time_slot_id);
		call_list.setPullRefreshEnable(false);
		call_list.setPullLoadEnable(true);
		call_list.setXListViewListener(this);
		call_list.setAdapter(adapter);
		initErrorView();
		currentPage = 1;
		loadData(true);
	}

	private void initErrorView() {
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		error_img = (ImageView) findViewById(R.id.error_img);
		error_text = (TextView) findViewById(R.id.error_text);
		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry restarts from the first page and shows the progress bar.
				currentPage = 1;
				loadData(true);
			}
		});
	}

	private void disableErrorView() {
		call_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	private void setErrorView() {
		call_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("网络不给力");
		error_img.setImageResource(R.drawable.no_wifi);
		retry.setVisibility(View.VISIBLE);
	}

	private void setEmptyView() {
		call_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("还没有电话预约");
		error_img.setImageResource(R.drawable.empty);
		retry.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// For example, with page 2 loaded this requests page 3; if that fails, the counter drops
		// back to 2.
		currentPage = currentPage + 1;
		loadData(false);
	}

	private void loadData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Both list indicators stop and the refresh time updates whatever the outcome.
				call_list.stopLoadMore();
				call_list.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				call_list.setRefreshTime(date);
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObject = httpResult.getJsonObject();
						int success = jsonObject.getIntOrNull("success");
						String message = jsonObject.getStringOrNull("message");
						if (success == 0) {
							disableErrorView();
							JSONArrayPoxy new_data = jsonObject.getJSONArrayOrNull("data");
							if (new_data != null) {
								Gson gson = new Gson();
								List<CallInfo> list = gson.fromJson(new_data.toString(),
										new TypeToken<List<CallInfo>>() {
										}.getType());
								// With 10 items load-more stays on, and with 7 the page is treated
								// as the last one.
								if (list != null && list.size() >= page_size) {
									call_list.setPullLoadEnable(true);
								} else {
									call_list.setPullLoadEnable(false);
								}
								if (list != null && list.size() > 0) {
									// Page 1 replaces the rows and later pages are appended.
									if(currentPage == 1){
										adapter.setData(list);
									}else{
										adapter.addData(list);
									}
								}
							} else {
								call_list.setPullLoadEnable(false);
							}
							// The empty view appears only when no rows are held at all, so earlier
							// pages stay visible.
							if(adapter.getCount() <= 0){
								setEmptyView();
							}
						} else {
							// Stepping back lets the next load-more ask for the same page again.
							if (currentPage > 1) {
								currentPage = currentPage - 1;
							}
							Toast.makeText(getCurrentActivity(), message, 
									Toast.LENGTH_SHORT).show();
						}
					}else{
						call_list.setPullLoadEnable(false);
					}
			}

			@Override
			public void onError(HttpError httpError) {
				// With code 101, rows already loaded stay and a toast is shown; otherwise the full
				// network-error view replaces the empty list.
				if (currentPage > 1) {
					currentPage = currentPage - 1;
				}
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					if (adapter.getCount() > 0) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					} else {
						setErrorView();
					}
				}
			}

			@Override
			public void onProgress(int p, int max) {

			}

		};
		// The progress bar shows only for the initial load and retry; paging and refresh pass
		// false.
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		// Slot 5, page 2 gives "call_time_slots/5/call_bookings?page=2".
		httpSetting.setFunctionId("call_time_slots/"+call_time_slot_id+"/call_bookings?page=" + currentPage);
		httpSetting.setUrl("https://api.doctor-app.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
}
