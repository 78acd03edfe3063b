/*
 * Shows one patient's medical records as a paged list loaded from a JSON service, lets the user
 * delete records they may delete, and reloads after an upload. init reads the patient extras, then
 * initView wires the list and loads page 1. loadData asks for currentPage; its onEnd either
 * replaces or appends adapter data, then advances currentPage. Deletion runs from long click to
 * dialog to delete, then reloads page 1. Helper methods switch between the list, an empty image
 * and a no-network layout, and onActivityResult chains photo selection into the upload screen and
 * a refresh.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CaseAdapter;
import com.garlalin.doctor.bean.CaseInfo;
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
 * 病历列表页面
 * 
 */
public class CaseListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * 选择图片的请求码
	 */
	public static final int TO_SELECT_PHOTO = 3;
	/**
	 * 上传病历
	 */
	public static final int UPLOAD_CASE = 4;
	/**
	 * 病历列表
	 */
	private XListView case_list;
	/**
	 * 病历列表适配器
	 */
	private CaseAdapter adapter;
	/**
	 * 患者的id
	 */
	private int patient_id;
	/**
	 * 患者的名字
	 */
	private String patient_name;

	private View dividing_line;
	/**
	 * 没有数据的时候显示的图像
	 */
	private ImageView empty_img;
	private RelativeLayout error_layout;
	/**
	 * 重试
	 */
	private Button retry;
	/**
	 * 没有网络错误层
	 */
	private RelativeLayout no_network_layout;
	/**
	 * 是否可修改
	 */
	private boolean is_edit;

	/**
	 * Next page to request; refresh, retry and delete reset it to 1, and it is incremented only
	 * after a successful response.
	 */
	private int currentPage;
	/**
	 * Never sent to the server; it only decides whether load-more stays on: a page of 10 or more
	 * items keeps it enabled, a page of 7 disables it.
	 */
	private final int page_size = 10;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.case_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Missing extras fall back to id 0; is_edit falls back to true and is handed to the
		// adapter.
		patient_id = getIntent().getIntExtra("patient_id", 0);
		patient_name = getIntent().getStringExtra("patient_name");
		is_edit = getIntent().getBooleanExtra("is_edit", true);

		setTitleText(patient_name);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		dividing_line = findViewById(R.id.dividing_line);
		case_list = (XListView) findViewById(R.id.case_list);
		adapter = new CaseAdapter(getCurrentActivity(), is_edit);
		// Pull-to-refresh is off, so onRefresh is reached here only through an upload result;
		// load-more starts on and loadData turns it off when a page comes back short.
		case_list.setPullRefreshEnable(false);
		case_list.setPullLoadEnable(true);
		case_list.setXListViewListener(this);
		case_list
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The list position is shifted down by one before the adapter lookup, and
						// the same shifted index goes to the dialog and then to delete, so both
						// address this item.
						CaseInfo item = adapter.getItem(position - 1);
						// A null item gets the same refusal toast as a record that cannot be
						// deleted.
						if (item != null && item.isCan_delete()) {
							showDeleteDialog(position - 1);
						} else {
							Toast.makeText(getCurrentActivity(),
									"当前病历不是您上传的，不能删除", Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}
				});
		case_list.setAdapter(adapter);
		initErrorView();

		// Only the first load and retry show the progress bar; loads from scrolling, refresh and
		// delete pass false.
		currentPage = 1;
		loadData(true);
	}

	private void initErrorView() {
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		no_network_layout = (RelativeLayout) findViewById(R.id.no_network_layout);
		empty_img = (ImageView) findViewById(R.id.empty_img);
		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to page 1 makes the reply replace the adapter data rather than append
				// to it.
				currentPage = 1;
				loadData(true);
			}
		});
	}

	/**
	 * Hiding the parent error_layout hides both the empty image and the no-network layout whatever
	 * their own state. Each successful response calls this before applying data, and setEmptyView
	 * can then undo it.
	 */
	private void disableErrorView() {
		case_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
		dividing_line.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置没网络错误的View
	 */
	private void setNoNetWorkErrorView() {
		// Unlike setEmptyView, this leaves dividing_line as it was.
		case_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		no_network_layout.setVisibility(View.VISIBLE);
		empty_img.setVisibility(View.GONE);
	}

	private void setEmptyView() {
		case_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		no_network_layout.setVisibility(View.GONE);
		empty_img.setVisibility(View.VISIBLE);
		dividing_line.setVisibility(View.GONE);
	}

	/**
	 * 显示删除dialog
	 * 
	 */
	private void showDeleteDialog(final int postion) {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		// The dialog is shown first and only then has its window content swapped for the custom
		// layout, so the views below are looked up in that window.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("删除确认");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("是否删除当前病历？");
		final Button ok = (Button) window.findViewById(R.id.ok);
		final Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is asynchronous, so the dialog closes without waiting for the
				// server.
				delete(postion);
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these two flags lets the dialog window take input focus so the soft keyboard
		// can appear as requested next.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * 删除病历
	 */
	private void delete(int position) {
		CaseInfo item = adapter.getItem(position);
		// Records without a positive id send no request and give no feedback.
		if (item != null && item.getId() > 0) {
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {

				@Override
				public void onStart() {

				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						String message = jSONObjectProxy
								.getStringOrNull("message");
						// A zero success value means the delete worked; the list is then reloaded
						// from page 1 without a progress bar, so the removed record drops out. Any
						// other value shows the server's message.
						if (success == 0) {
							currentPage = 1;
							loadData(false);
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}

				}

				@Override
				public void onError(HttpError httpError) {
					if (httpError != null) {
						// Only error code 101 gives feedback; every other error is silent.
						if (httpError.getErrorCode() == 101) {
							Toast.makeText(getCurrentActivity(),
									"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onProgress(int progress, int max) {

				}
			};
			httpTask.setShow_progressbar(true);
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setFunctionId("patients/" + patient_id + "/anamneses/"
					+ item.getId());
			httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			// 4: DELETE 请求
			httpSetting.setHttp_type(4);
			httpTask.executes(httpSetting);
		}
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Uses currentPage as already advanced by the last successful load, so after page 1 this
		// asks for page 2.
		loadData(false);
	}

	private void loadData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {

				// Both spinners are stopped on every response, even a failure, and the refresh
				// time is stamped with the local current time.
				case_list.stopLoadMore();
				case_list.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new Date());
				case_list.setRefreshTime(date);

				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy
							.getStringOrNull("message");
					if (success == 0) {
						disableErrorView();
						JSONArrayPoxy new_data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (new_data != null) {
							Gson gson = new Gson();
							List<CaseInfo> list = gson
									.fromJson(new_data.toString(),
											new TypeToken<List<CaseInfo>>() {
											}.getType());
							if (list != null && list.size() >= page_size) {
								case_list.setPullLoadEnable(true);
							} else {
								case_list.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								generatePath(list);
								// Page 1 replaces the data and later pages append to it; an empty
								// page 1 clears the adapter, while an empty later page keeps what
								// is shown.
								if (currentPage == 1) {
									adapter.setData(list);
								} else {
									adapter.addData(list);
								}
							} else {
								if (currentPage == 1) {
									adapter.setData(null);
								}
							}
						} else {
							if (currentPage == 1) {
								adapter.setData(null);
							}
							case_list.setPullLoadEnable(false);
						}
						// The empty view appears only when nothing is left in the adapter, such as
						// after a first page with no records.
						if (adapter.getCount() <= 0) {
							setEmptyView();
						}
						// Runs only after a successful response, so the next load-more asks for
						// the following page; after the first page-1 load, currentPage is 2.
						currentPage++;
					} else {
						// On a server failure currentPage and the load-more state stay as they
						// were, so the same page is asked for again next time.
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// A missing result or body turns load-more off without any message.
					case_list.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					if (httpError.getErrorCode() == 101) {
						// With records already on screen only a toast appears; with none, the
						// whole list is replaced by the no-network layout.
						if (adapter.getCount() > 0) {
							Toast.makeText(getCurrentActivity(),
									"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
						} else {
							setNoNetWorkErrorView();
						}
					}
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		// The page number is read when the request is built, so currentPage must already hold the
		// wanted page before loadData is called.
		httpSetting.setFunctionId("patients/" + patient_id + "/anamneses?"
				+ "page=" + currentPage);
		httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Each record gets its path built from patient_id; this runs before the list reaches the
	 * adapter.
	 */
	private void generatePath(List<CaseInfo> list) {
		if (list != null && list.size() > 0) {
			for (CaseInfo item : list) {
				item.generatePath(patient_id);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results that are not RESULT_OK are ignored, but the superclass is called in every case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TO_SELECT_PHOTO:
				// The chosen photo path and patient id go to CaseUploadActivity; its OK result
				// comes back as UPLOAD_CASE and refreshes the list from page 1.
				String picPath = data.getStringExtra("photo_path");
				Intent intent = new Intent(getCurrentActivity(),
						CaseUploadActivity.class);
				intent.putExtra("patient_id", patient_id);
				intent.putExtra("file_path", picPath);
				startActivityForResult(intent, UPLOAD_CASE);
				break;
			case UPLOAD_CASE:
				onRefresh();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
