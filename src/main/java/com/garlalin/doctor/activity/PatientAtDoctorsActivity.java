/*
 * Lists the patients of one doctor, whose summary arrives as a Parcelable "doctor" extra and fills
 * a header. Patients are fetched page by page from a JSON endpoint via HttpTask. onEnd parses the
 * "data" array with Gson into PatientInfo objects. Page 1 replaces the adapter contents and later
 * pages are appended. current_page is shared between onLoadMore, which raises it before a request,
 * and the failure paths, which lower it again. When the adapter ends up empty an error layout
 * replaces the list. Tapping a row opens that patient's details.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientAtDoctorsAdapter;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.SmallDoctorInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyXListView;

import java.util.List;

public class PatientAtDoctorsActivity extends BaseActivity implements
		MyXListView.IXListViewListener {

	private PatientAtDoctorsAdapter adapter;
	private MyXListView listView;

	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;

	private CircularImage portrait;
	private TextView doctor_name, position, hospital, total_patients,
			month_patients;

	private SmallDoctorInfo info;

	private String title;// 页面标题
	/**
	 * Must match the limit=10 in the request query. A page holding at least this many rows is
	 * taken to mean more may follow.
	 */
	private int page_size = 10;
	/**
	 * Starts at 1. onLoadMore raises it before loading and each failure path lowers it, never
	 * below 1, so a failed page is asked for again. Example: load-more moves it from 1 to 2, the
	 * request fails, it goes back to 1, and the next load-more retries page 2.
	 */
	private int current_page = 1;
	private int doctor_id;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.contact_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		info = getIntent().getParcelableExtra("doctor");
		doctor_id = info.getId();
		title = info.getName();
		setTitleText(title + "的患者");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initView();
		current_page = 1;
		// The first load shows the progress bar. Refresh and load-more pass false and rely on the
		// list's own indicators.
		loadData(true);

	}

	private void initErrorView() {

		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		error_img = (ImageView) findViewById(R.id.error_img);
		error_text = (TextView) findViewById(R.id.error_text);

	}

	private void disableErrorView() {

		listView.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);

	}

	private void setEmptyView() {

		listView.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText(R.string.no_patient);
		error_img.setImageResource(R.drawable.no_patient);

	}

	private void loadData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int total, int current) {

			}

			@Override
			public void onError(HttpError httpError) {
				// 101: 网络连接错误
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(PatientAtDoctorsActivity.this.getCurrentActivity(), "网络连接错误，请稍候再试",
							Toast.LENGTH_LONG).show();
				}
				// Rolls back the page increment made by onLoadMore so the failed page is not
				// skipped.
				if (current_page > 1) {
					current_page--;
				}

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Both indicators are stopped, whichever one started the request.
				listView.stopLoadMore();
				listView.stopRefresh();

				if (httpResult != null && httpResult.getJsonObject() != null) {

					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();

					// A success code of 0 means the server accepted the request. Any other value
					// shows the server's message.
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");

					if (success == 0) {
						// 数据加载成功
						disableErrorView();
						JSONArrayPoxy arrayPoxy = jsonObjectProxy
								.getJSONArrayOrNull("data");
						if (arrayPoxy != null) {
							Gson gson = new Gson();
							TypeToken<List<PatientInfo>> typeToken = new TypeToken<List<PatientInfo>>() {
							};
							List<PatientInfo> datas = (List<PatientInfo>) gson
									.fromJson(arrayPoxy.toString(),
											typeToken.getType());

							// Example: 10 rows returned gives 10 >= 10, so load-more stays on. 7
							// rows turns it off, because that was the last page.
							if (datas != null && datas.size() >= page_size) {
								listView.setPullLoadEnable(true);

							} else {
								listView.setPullLoadEnable(false);
							}

							if (datas != null && datas.size() > 0) {

								// Page 1, from the first load or a refresh, replaces the list.
								// Higher pages append to it.
								if (current_page == 1) {
									adapter.setData(datas);
								} else {
									adapter.addData(datas);

								}

							}
						} else {
							// 数据为空

							listView.setPullLoadEnable(false);
						}
						// The check runs after merging, so an empty later page does not hide rows
						// already shown.
						if (adapter.getCount() <= 0) {
							setEmptyView();
						}

					} else {
						// 后台接口返回错误
						Toast.makeText(PatientAtDoctorsActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_LONG).show();
						if (current_page > 1) {
							current_page--;
						}

					}

				} else {
					// 后台接口返回数据为空

					listView.setPullLoadEnable(false);
					if (current_page > 1) {
						current_page--;
					}

				}
			}
		};

		httpTask.setShow_progressbar(show);

		HttpSetting httpSetting = new HttpSetting();

		httpSetting.setFunctionId("clinic/doctors/" + doctor_id
				+ "/patients?page=" + current_page + "&limit=10");
		httpSetting.setUrl("https://api.clinicapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);

		httpTask.execute(httpSetting);

	}

	private void initView() {

		portrait = (CircularImage) findViewById(R.id.portrait);
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		position = (TextView) findViewById(R.id.position);
		hospital = (TextView) findViewById(R.id.hospital);
		total_patients = (TextView) findViewById(R.id.total_patients);
		month_patients = (TextView) findViewById(R.id.month_patients);

		ImageLoader loader = new ImageLoader(getCurrentActivity());
		loader.displayImage(portrait, info.getAvatar_url(), null,
				R.drawable.default_user_photo);
		doctor_name.setText(info.getName());
		position.setText(info.getLevel() == null ? "" : info.getLevel());
		hospital.setText(info.getHospital());
		total_patients.setText(String.valueOf(info.getPatients_count()));
		month_patients.setText(String.valueOf(info.getMonthly_patients_count()));

		adapter = new PatientAtDoctorsAdapter(getCurrentActivity());
		listView = (MyXListView) findViewById(R.id.patient_contact_list);

		// Pull-to-refresh is off, so onRefresh is not reached by pulling. Load-more is turned on
		// only after a full first page arrives.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);

		initErrorView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getCurrentActivity(),
						PatientDetailActivity.class);
				// The list position is offset by one, so position 1 maps to adapter item 0.
				intent.putExtra("patient_id", adapter.getItem(position - 1)
						.getUid());
				startActivity(intent);
			}

		});

	}

	@Override
	public void onRefresh() {
		current_page = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		current_page++;
		loadData(false);
	}

}
