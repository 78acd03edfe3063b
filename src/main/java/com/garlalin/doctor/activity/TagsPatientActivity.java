/*
 * Shows the patients that match the tags chosen in TagsActivity, ten per page. The tag list and
 * summary text arrive in the intent. loadPatientData serializes them, with the page number, into a
 * JSON search request, then replaces the list for page 1 or appends to it for later pages.
 * Load-more stays enabled only while full pages come back, and the server's total drives the
 * summary line and the send-message button. A RESULT_OK from a patient's detail screen reloads
 * page 1 and marks the screen, so leaving it also reports RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ContactAdapter;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.TagSearchInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Des  筛患者
 */
public class TagsPatientActivity extends BaseActivity implements XListView.IXListViewListener{

	/**
	 * Request code used to recognise results coming back from the patient detail screen.
	 */
	private final int detailRequestCode = 111;
	/**
	 * Set once a detail screen reports a change; read on back to pass RESULT_OK to the caller.
	 */
	private boolean refresh;
	private XListView patient_list;
	private TextView filter_tips;
	private ContactAdapter adapter;
	private List<PatientInfo> patinet_infos;
	private RelativeLayout error_layout;
	private ArrayList<TagsInfo> query_data;
	private final int page_size = 10;
	/**
	 * 1-based page sent with the search; a failed load-more rolls it back so the same page is
	 * asked for again.
	 */
	private int currentPage = 1;
	private String query_tips = "";
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.tags_patient_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		query_data = getIntent().getParcelableArrayListExtra("query_data");
	    query_tips =getIntent().getStringExtra("query_tips");
		refresh = false;
		setTitleText("筛选患者");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refresh) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		setTitleBtnRight(R.string.send_message,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),TagsPatientSelectActivity.class);
				// Passes the same tag list on, so the next screen works with the same filter.
				intent.putParcelableArrayListExtra("query_data",query_data);
				startActivity(intent);		
			}
		});
		initView();
	}

	private void initView() {
		filter_tips = (TextView) findViewById(R.id.filter_tips);
		patient_list = (XListView) findViewById(R.id.patient_list);
		adapter = new ContactAdapter(getCurrentActivity());
		patinet_infos = new ArrayList<PatientInfo>();
		adapter.setData(patinet_infos);
		// Shows a count of 0 until the first response replaces it with the server's total.
		filter_tips.setText(query_tips+"共"+adapter.getData().size()+"位患者");
		// Both pull gestures start disabled; load-more is turned on only after a full page
		// arrives.
		patient_list.setPullRefreshEnable(false);
		patient_list.setPullLoadEnable(false);
		patient_list.setXListViewListener(this);
		patient_list.setAdapter(adapter);
		patient_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getCurrentActivity(),PatientDetailActivity.class);
				// List position p maps to adapter item p-1 here.
				intent.putExtra("patient_id",adapter.getItem(position-1).getUid());
				startActivityForResult(intent, detailRequestCode);	
			}	
		});
		initErrorView();
		setPatients();
	}

	private void setPatients() {
		disableErrorView();
        // Only this first load shows a progress bar; refresh and load-more pass false.
        loadPatientData(true);
	}

	private void initErrorView() {
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
	}

	private void disableErrorView() {
		patient_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	/**
	 * Swaps the list for the error layout; this happens only when page 1 comes back empty.
	 */
	private void setEmptyView() {
		patient_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onRefresh() {
		currentPage = 1;
		loadPatientData(false);
	}
	@Override
	public void onLoadMore() {
		// Incremented before the request is made; both failure paths decrement it again.
		currentPage++;
		loadPatientData(false);	
	}
	
    //请求网络，获取数据集合
	private void loadPatientData(boolean show) {
		TagSearchInfo search = new TagSearchInfo();
		search.setQ(query_data);
		search.setLimit(page_size);
		search.setPage(currentPage);	
		GsonBuilder gb = new GsonBuilder();   
		// With HTML escaping off, characters such as < > & in tag values are written literally
		// rather than as unicode escapes.
		gb.disableHtmlEscaping();
		String json = gb.create().toJson(search);
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}
			@Override
			public void onProgress(int precent, int curDataSize) {
			}
			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
						if (data != null) {
							JSONArrayPoxy items = data.getJSONArrayOrNull("items");
							// A missing total counts as 0.
							int total = data.getIntOrNull("total") == null ? 0: data.getIntOrNull("total");
							if (items != null) {
								Gson gson = new Gson();
								patinet_infos = gson.fromJson(items.toString(),new TypeToken<List<PatientInfo>>() {}.getType());
								patient_list.stopLoadMore();
								if (patinet_infos != null&& !patinet_infos.isEmpty()) {
									disableErrorView();
									// For example, a page of 10 items enables load-more, while 7
									// items or an empty page disable it.
									if (patinet_infos.size() < page_size) {
										patient_list.setPullLoadEnable(false);
									} else {
										patient_list.setPullLoadEnable(true);
									}
								} else {
									patient_list.setPullLoadEnable(false);
									// An empty later page leaves the rows already shown; only an
									// empty first page shows the error layout.
									if (currentPage == 1) {
										setEmptyView();
									}
								}
								if (currentPage == 1) {
									adapter.setData(patinet_infos);
								} else {
									adapter.addData(patinet_infos);
								}
							}		
							// The send-message button is shown only when the server reports at
							// least one match.
							if(total<=0){
								setTitleBtnRightVisibility(View.GONE);
							}else{
								setTitleBtnRightVisibility(View.VISIBLE);
							}
							filter_tips.setText(query_tips+"共"+ total+"位患者");
						}
					} else {
						patient_list.stopLoadMore();
						if (currentPage > 1) {
							currentPage--;
						}
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onError(HttpError httpError) {
				patient_list.stopLoadMore();
				// For example, if loading page 3 fails, currentPage drops back to 2, so the next
				// load-more asks for page 3 again.
				if (currentPage > 1) {
					currentPage--;
				}
				if (httpError != null&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(json.toString());
		httpSetting.setFunctionId("patients/search");
		httpSetting.setUrl("https://api.medapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only a RESULT_OK from the detail screen triggers a reload of page 1.
		if (resultCode == RESULT_OK&& detailRequestCode == requestCode) {
			refresh = true;
			onRefresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Collects the uids of the rows now shown and replaces the adapter data with what
	 * PatientDBHelper returns for them.
	 */
	private void refeshPatients() {
		List<PatientInfo> patinet_infos = adapter.getData();
		ArrayList<Integer> patients_id = new ArrayList<Integer>();
		if (patinet_infos != null && patinet_infos.size() > 0) {
			for (PatientInfo patient : patinet_infos) {
				patients_id.add(Integer.valueOf(patient.getUid()));
			}
		}
		patinet_infos = PatientDBHelper.getPatients(getUser_name(),patients_id, getCurrentActivity());
		adapter.setData(patinet_infos);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts like the title back button: RESULT_OK is set first if a detail screen
		// reported a change.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (refresh) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
