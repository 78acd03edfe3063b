/*
 * Lists the doctor's call appointments page by page, opens a screen to add one, and shows how many
 * patients are waiting for a call. Rows fetched so far are kept in the data field, which outlives
 * the views, so initView either rebuilds the adapter from it and resumes paging or loads page 1.
 * loadData records the page it asked for, and its callbacks use that page to roll currentPage back
 * after a failed load. The row count then decides whether the list, an empty view or a retry view
 * is shown.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AddCallAppointmentActivity;
import com.garlalin.doctor.activity.CallListActivity;
import com.garlalin.doctor.adapter.CallAppointmentAdapter;
import com.garlalin.doctor.bean.CallInfoAppointment;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallAppointmentFragment extends BaseFragment implements
		XListView.IXListViewListener {

	private XListView call_appoint_list;
	private ImageView error_img;
	private TextView error_text;
	private RelativeLayout error_layout;
	private Button retry;
	private TextView waiting_call_orders;
	private TextView add_call_appointment;
	/**
	 * Request code for the add screen; onActivityResult reloads only for this code.
	 */
	private final int add_req = 101;
	/**
	 * Next page to request; onLoadMore raises it before the call and it is lowered when that page
	 * fails to arrive.
	 */
	private int currentPage;
	/**
	 * Used only here to decide whether more pages exist; the request itself sends no limit.
	 */
	private final int page_size = 10;
	/**
	 * Every row loaded so far, in display order. It belongs to the fragment rather than the view,
	 * so it remains when initView runs again and restores the adapter.
	 */
	private List<CallInfoAppointment> data;
	private CallAppointmentAdapter adapter;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.call_appointment_layout,
				container, false);
		setCurrentActivity((FrameActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		setPageTitle(R.string.misscall);
		initView(view);
	}

	private void initView(View view) {
		waiting_call_orders = (TextView) view
				.findViewById(R.id.waiting_call_orders);
		add_call_appointment = (TextView) view
				.findViewById(R.id.add_call_appointment);
		add_call_appointment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), AddCallAppointmentActivity.class);
				startActivityForResult(intent, add_req);
			}
		});
		call_appoint_list = (XListView) view.findViewById(R.id.misscall_list);
		adapter = new CallAppointmentAdapter(getCurrentActivity());
		call_appoint_list.setPullRefreshEnable(true);
		call_appoint_list.setPullLoadEnable(true);
		call_appoint_list.setXListViewListener(this);
		call_appoint_list.setAdapter(adapter);
		call_appoint_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CallInfoAppointment item = adapter.getItem(position - 1);
				Intent intent = new Intent(getCurrentActivity(),
						CallListActivity.class);
				intent.putExtra("call_time_slot_id", item.getId());
				startActivity(intent);
			}
		});

		initErrorView(view);

		// Paging restarts at 1 when the view is built, or continues after the restored pages.
		currentPage = 1;
		if (data != null && data.size() > 0) {
			// Rounds up to whole pages: 23 stored rows give (23 + 9) / 10 = 3, so the next pull-up
			// asks for page 4.
			currentPage = (data.size() + page_size - 1) / page_size;
			adapter.setData(data);
			// Fewer stored rows than one full page means the end of the list was already reached.
			if (data.size() < page_size) {
				call_appoint_list.setPullLoadEnable(false);
			}
		} else {
			data = new ArrayList<CallInfoAppointment>();
			loadData(true);
		}

		// 等待回电的申请数
		loadWaitCall();
	}

	private void initErrorView(View view) {
		error_layout = (RelativeLayout) view.findViewById(R.id.error_layout);
		error_img = (ImageView) view.findViewById(R.id.error_img);
		error_text = (TextView) view.findViewById(R.id.error_text);
		retry = (Button) view.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry always restarts from the first page with the progress bar shown.
				currentPage = 1;
				loadData(true);
			}
		});
	}

	private void disableErrorView() {
		call_appoint_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	private void setErrorView() {
		call_appoint_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("网络不给力");
		error_img.setImageResource(R.drawable.no_wifi);
		retry.setVisibility(View.VISIBLE);
	}

	private void setEmptyView() {
		call_appoint_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("还没有创建电话预约");
		error_img.setImageResource(R.drawable.empty);
		retry.setVisibility(View.GONE);
	}

	private void loadData(boolean show) {
		// Captures the page this request asked for, so the callbacks act on it even if refresh or
		// load-more changes currentPage before the reply arrives.
		final int page = currentPage;
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				call_appoint_list.stopLoadMore();
				call_appoint_list.stopRefresh();
				// Set only when the reply succeeded and carried a data array; an empty array still
				// counts as loaded.
				boolean loaded = false;
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				call_appoint_list.setRefreshTime(date);
				if (httpResult != null) {
					if (httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy
								.getIntOrNull("success");
						String message = jSONObjectProxy
								.getStringOrNull("message");
						if (success == 0) {
							JSONArrayPoxy new_data = jSONObjectProxy
									.getJSONArrayOrNull("data");
							if (new_data != null) {
								loaded = true;
								Gson gson = new Gson();
								List<CallInfoAppointment> list = gson
										.fromJson(
												new_data.toString(),
												new TypeToken<List<CallInfoAppointment>>() {
												}.getType());
								// A list of 10 or more rows keeps pull-up loading on; a shorter or
								// missing list turns it off.
								if (list != null && list.size() >= page_size) {
									call_appoint_list.setPullLoadEnable(true);
								} else {
									call_appoint_list.setPullLoadEnable(false);
								}
								if (list != null && list.size() > 0) {
									// 如果是第一页
									if (page == 1) {
										// data is kept in step with the adapter: cleared and
										// refilled on page 1, extended on later pages.
										data.clear();
										adapter.setData(list);
									} else {
										adapter.addData(list);
									}
									data.addAll(list);
								} else if (page == 1) {
									// An empty first page clears the rows already shown.
									data.clear();
									adapter.setData(new ArrayList<CallInfoAppointment>());
								}
							} else {
								Toast.makeText(getCurrentActivity(), message,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Steps back only for a page past 1 that delivered nothing, and only if no other
				// request has moved currentPage since. For example, if load-more moves currentPage
				// from 2 to 3 and the reply fails, it goes back to 2.
				if (!loaded && page > 1 && currentPage == page) {
					currentPage--;
				}
				// The row count alone decides the view, so a failed reply with nothing shown still
				// ends in the empty view.
				if (adapter.getCount() > 0) {
					disableErrorView();
				} else {
					setEmptyView();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				call_appoint_list.stopLoadMore();
				call_appoint_list.stopRefresh();
				// Same rollback as in onEnd, applied to every error.
				if (page > 1 && currentPage == page) {
					currentPage--;
				}
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				call_appoint_list.setRefreshTime(date);
				// Only error code 101 is reported: as a toast while rows are visible, otherwise by
				// replacing the list with the retry view. Other errors leave the screen as it was.
				if (httpError != null && httpError.getErrorCode() == 101) {
					if (adapter.getCount() > 0) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					} else {
						setErrorView();
					}
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		// Only the page number is sent; the server decides the page length.
		httpSetting.setFunctionId("call_time_slots" + "?page=" + currentPage);
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		// Reloads page 1 without the progress bar; the rows are replaced when the reply arrives.
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		currentPage++;
		loadData(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class receives every result first; only a successful return from the add screen
		// reloads page 1 with the progress bar.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == add_req) {
			currentPage = 1;
			loadData(true);
		}
	}

	/**
	 * 获取等待回电的预约申请数量
	 * */
	private void loadWaitCall() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null) {
					if (httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy
								.getIntOrNull("success");
						String message = jSONObjectProxy
								.getStringOrNull("message");
						if (success == 0) {
							JSONObjectProxy new_data = jSONObjectProxy
									.getJSONObjectOrNull("data");
							if (new_data != null) {
								int count = new_data.getIntOrNull("count");
								// A positive count fills in and shows the banner, and zero or less
								// hides it. A reply without a data object leaves the banner as it
								// was.
								if (count > 0) {
									waiting_call_orders.setText("已有" + count
											+ "位患者提交了申请");
									waiting_call_orders.setVisibility(View.VISIBLE);
								}else {
									waiting_call_orders.setVisibility(View.GONE);
								}
							}
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		// Runs without a progress bar; its reply changes only the waiting_call_orders banner or
		// shows a toast.
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("call_time_slots/waiting_call_orders");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
}
