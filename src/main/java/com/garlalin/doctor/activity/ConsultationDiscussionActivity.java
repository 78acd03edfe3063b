/*
 * Shows the discussion opinions for one patient in a pull-to-refresh list, fetched as JSON from
 * the clinic API under the "patients/{patient_id}/illness_discourse_opinions" path. The first page
 * is requested when the screen opens, on each pull-to-refresh, and after the input screen returns
 * RESULT_OK. Load-more requests ask for the items after the id of the adapter's last item and
 * append them. Both callbacks share one rule: success 0 parses "data" with Gson into
 * ConsultationInfo items, and a page of page_size or more items turns load-more on. The shared
 * adapter's item count decides between the empty view, the no-network view and a toast.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ConsultationDoctorsAdapter;
import com.garlalin.doctor.bean.ConsultationInfo;
import com.garlalin.doctor.config.ConstFuncId;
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

public class ConsultationDiscussionActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView consultation_list;
	private ConsultationDoctorsAdapter adapter;
	private Button btn_input;
	private int patient_id;
	/**
	 * Request code for the input screen; onActivityResult matches on it to reload the first page.
	 */
	private static final int CONSULT_INFO = 0;
	private RelativeLayout error_layout;
	private RelativeLayout no_network_layout;
	private TextView tex_empty;
	private Button retry;
	/**
	 * Threshold for load-more: a response with at least this many items turns it on, fewer turn it
	 * off.
	 */
	private final int page_size = 10;
	private RelativeLayout out_bottom;
	/**
	 * Read from the intent with default true; false hides the bottom layout in initView.
	 */
	private boolean is_edit;
	/**
	 * Read from the intent with default false; only true adds the right title button.
	 */
	private boolean show_discussion;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.consultation_doctors_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Defaults to 0 when the extra is missing; the value goes into every request path and is
		// passed on to the screens started here.
		patient_id = getIntent().getIntExtra("patient_id", 0);
		is_edit = getIntent().getBooleanExtra("is_edit", true);
		show_discussion = getIntent().getBooleanExtra("show_discussion", false);
		setTitleText(R.string.consultation_discussion);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// SelectCardActivity is started without a request code, so returning from it does not
		// reload this list.
		if (show_discussion) {
			setTitleBtnRight(R.string.add_discussion_doctor,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getCurrentActivity(),
									SelectCardActivity.class);
							i.putExtra("patient_id", patient_id);
							i.putExtra("isDiscussion", true);
							startActivity(i);
						}
					});
		}
		initView();
	}

	private void initView() {
		out_bottom = (RelativeLayout) findViewById(R.id.out_bottom);
		if (!is_edit) {
			out_bottom.setVisibility(View.GONE);
		}
		consultation_list = (XListView) findViewById(R.id.consultation_list);
		adapter = new ConsultationDoctorsAdapter(getCurrentActivity());
		consultation_list.setAdapter(adapter);
		// Load-more starts off and is switched on only by a response carrying at least page_size
		// items.
		consultation_list.setPullRefreshEnable(true);
		consultation_list.setPullLoadEnable(false);
		consultation_list.setXListViewListener(this);
		btn_input = (Button) findViewById(R.id.btn_input);
		btn_input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getCurrentActivity(),
						ConsultationInputActivity.class);
				intent.putExtra("patient_id", patient_id);
				startActivityForResult(intent, CONSULT_INFO);
			}
		});
		initErrorView();
		loadData(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed input screen leaves the list as it is; only RESULT_OK reaches
		// doConsult.
		if (resultCode == RESULT_OK) {
			doConsult(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doConsult(int requestCode, Intent data) {
		switch (requestCode) {
		case CONSULT_INFO:
			loadData(true);
			break;
		}
	}

	private void initErrorView() {
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		no_network_layout = (RelativeLayout) findViewById(R.id.no_network_layout);
		tex_empty = (TextView) findViewById(R.id.tex_empty);
		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}

	private void disableErrorView() {
		consultation_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	/**
	 * Swaps the list for the error layout and, inside it, shows the no-network part and hides the
	 * empty text; setEmptyView does the opposite.
	 */
	private void setNoNetWorkErrorView() {
		consultation_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		no_network_layout.setVisibility(View.VISIBLE);
		tex_empty.setVisibility(View.GONE);
	}

	private void setEmptyView() {
		consultation_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		no_network_layout.setVisibility(View.GONE);
		tex_empty.setVisibility(View.VISIBLE);

	}

	/**
	 * Fetches the first page and replaces the adapter's items; show controls the task's progress
	 * bar, true for the initial and post-input loads, false for pull-to-refresh.
	 */
	private void loadData(boolean show) {

		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult result) {
				// One callback serves both the initial load and pull-to-refresh, so both list
				// indicators are stopped before the result is read.
				consultation_list.stopLoadMore();
				consultation_list.stopRefresh();
				// The "HH" pattern gives a 24-hour hour.
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				consultation_list.setRefreshTime(date);
				// A missing result or JSON body only turns load-more off; the views already shown
				// stay as they are.
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (success == 0) {
						disableErrorView();
						JSONArrayPoxy new_data = json
								.getJSONArrayOrNull("data");
						if (new_data != null) {
							List<ConsultationInfo> list = new Gson()
									.fromJson(
											new_data.toString(),
											new TypeToken<List<ConsultationInfo>>() {
											}.getType());
							// For example, 10 items enable load-more, while 7 items or an empty
							// array disable it.
							if (list != null && list.size() >= page_size) {
								consultation_list.setPullLoadEnable(true);
							} else {
								consultation_list.setPullLoadEnable(false);
							}
							// An empty page does not clear the adapter, so after a refresh the old
							// items stay and the empty view appears only if the adapter held
							// nothing.
							if (list != null && list.size() > 0) {
								adapter.setData(list);
							}
						} else {
							consultation_list.setPullLoadEnable(false);
						}
						// Runs after disableErrorView, so an empty result first shows the list and
						// then swaps in the empty text.
						if (adapter.getCount() <= 0) {
							setEmptyView();
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					consultation_list.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 changes the screen; with items already listed a toast keeps
				// them visible, otherwise the full no-network view replaces the list.
				if (error != null && error.getErrorCode() == 101) {
					if (adapter.getCount() > 0) {
						Toast.makeText(getCurrentActivity(),
								"\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",
								Toast.LENGTH_SHORT).show();
					} else {
						setNoNetWorkErrorView();
					}
				}
			}

			@Override
			public void onProgress(int curLength, int totalLength) {
			}
		};
		task.setShow_progressbar(show);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId("patients/" + patient_id
				+ "/illness_discourse_opinions");
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		task.executes(setting);
	}

	/**
	 * Fetches the next page after the last listed item and appends it; it relies on the adapter
	 * holding at least one item, which holds because load-more is enabled only after a page of
	 * page_size or more items.
	 */
	private void loadHistoryData(boolean show) {

		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult result) {
				consultation_list.stopLoadMore();
				consultation_list.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				consultation_list.setRefreshTime(date);
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (success == 0) {
						disableErrorView();
						JSONArrayPoxy new_data = json
								.getJSONArrayOrNull("data");
						if (new_data != null) {
							List<ConsultationInfo> list = new Gson()
									.fromJson(
											new_data.toString(),
											new TypeToken<List<ConsultationInfo>>() {
											}.getType());
							if (list != null && list.size() >= page_size) {
								consultation_list.setPullLoadEnable(true);
							} else {
								// With fewer than page_size items the last page has been reached,
								// so load-more is turned off.
								consultation_list.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								// Appends rather than replaces, keeping the earlier pages in
								// order.
								adapter.addData(list);
							} else {
								consultation_list.setPullLoadEnable(false);
							}
						} else {
							consultation_list.setPullLoadEnable(false);
						}
						if (adapter.getCount() <= 0) {
							setEmptyView();
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					consultation_list.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(HttpError error) {
				// Stopped here as well as in onEnd so the load-more indicator clears on a failed
				// request.
				consultation_list.stopLoadMore();
				if (error != null && error.getErrorCode() == 101) {
					if (adapter.getCount() > 0) {
						Toast.makeText(getCurrentActivity(),
								"\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",
								Toast.LENGTH_SHORT).show();
					} else {
						setNoNetWorkErrorView();
					}
				}
			}

			@Override
			public void onProgress(int curLength, int totalLength) {
			}
		};
		task.setShow_progressbar(show);
		HttpSetting setting = new HttpSetting();
		// The id of the adapter's last item is the cursor; if that item has id 42, the request
		// asks for the items following 42.
		setting.setFunctionId("patients/" + patient_id
				+ "/illness_discourse_opinions?limit_id="
				+ adapter.getItem(adapter.getCount() - 1).getId()
				+ "&limit_size=10");
		setting.setFunctionId(ConstFuncId.groupConsultationHistory(patient_id,
				adapter.getItem(adapter.getCount() - 1).getId(), page_size));
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		task.executes(setting);
	}

	@SuppressLint("SimpleDateFormat")
	private void refreshTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		consultation_list.setRefreshTime(date);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the first page without the task's progress bar, since the list
		// shows its own refresh header.
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Triggered only while load-more is enabled, which the response handlers control through
		// page_size.
		loadHistoryData(false);
	}

}
