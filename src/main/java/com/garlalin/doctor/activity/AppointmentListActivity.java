/*
 * Lists the appointment time slots page by page in a pull-to-refresh XListView, with a page size
 * of ten. currentPage holds the page to fetch. initView, the retry button, onRefresh and a
 * successful return from AddAppointmentActivity reset it to 1, onLoadMore increments it, and each
 * of them then calls loadData. loadData captures the page at call time. Its callbacks use that
 * copy to tell a stale reply from the current one before they replace or append adapter rows, or
 * roll the page back on failure. Tapping a row opens AppointmentDetailListActivity for that slot's
 * id.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.AppointmentTimeSlotAdapter;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;
import com.garlalin.doctor.view.xlistview.XListView.IXListViewListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 我的预约
 */
public class AppointmentListActivity extends BaseActivity implements IXListViewListener {

	/**
	 * Request code that lets onActivityResult recognise the return from AddAppointmentActivity. It
	 * is unrelated to the error code 101 checked in onError.
	 */
	private final int add_req = 101;
	private TextView add_appointment;
	private XListView my_appointment_list;
	AppointmentTimeSlotAdapter adapter;
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;
	/**
	 * 1-based page number sent in the request. The refresh, load-more, retry and add-result paths
	 * all change it.
	 */
	private int currentPage;
	/**
	 * A page returning at least this many items keeps load-more enabled, and fewer items disable
	 * it.
	 */
	private final int page_size = 10;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.my_appointment_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.my_appointment);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}
	
	private void initView() {
		add_appointment = (TextView) findViewById(R.id.add_appointment);
		my_appointment_list = (XListView) findViewById(R.id.my_appointment_list);
		adapter = new AppointmentTimeSlotAdapter(getCurrentActivity());
		my_appointment_list.setPullRefreshEnable(true);
		my_appointment_list.setPullLoadEnable(true);
		my_appointment_list.setXListViewListener(this);
		my_appointment_list.setAdapter(adapter);
		add_appointment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), AddAppointmentActivity.class);
				startActivityForResult(intent, add_req);
			}
		});
		my_appointment_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position includes the list header
				Intent intent = new Intent(getCurrentActivity(), AppointmentDetailListActivity.class);
				// Subtracting 1 maps the list position to the adapter index, so tapping the first
				// slot gives position 1 and item 0.
				intent.putExtra("time_slot_id", adapter.getItem(position-1).getId());
				startActivity(intent);
			}
		});
		initErrorView();
		// Set before the first load, because loadData reads currentPage both for the request and
		// as the captured page.
		currentPage = 1;
		loadData(true);
	}

	//====================空数据和错误页面相关方法 开始===========================
	private void initErrorView() {
		error_layout = (RelativeLayout)findViewById(R.id.error_layout);
		error_img = (ImageView)findViewById(R.id.error_img);
		error_text = (TextView)findViewById(R.id.error_text);
		retry = (Button)findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentPage = 1;
				loadData(true);
			}
		});
	}
	
	private void disableErrorView(){
		my_appointment_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}
	
	private void setErrorView(){
		my_appointment_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("网络不给力");
		error_img.setImageResource(R.drawable.no_wifi);
		retry.setVisibility(View.VISIBLE);
	}
	
	private void setEmptyView(){
		my_appointment_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("还没有创建门诊预约");
		error_img.setImageResource(R.drawable.empty);
		retry.setVisibility(View.GONE);
	}
	//====================空数据和错误页面相关方法 结束===========================
	
	/**
	 * 获取预约列表
	 * @return 无
	 */
	private void loadData(boolean show_progressbar) {
		// Copied into finals so the anonymous HttpTask can read them. page also fixes the page
		// this request asked for, since currentPage may change before the reply arrives.
		final boolean show = show_progressbar;
		final int page = currentPage;
		HttpTask task = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}
			
			@Override
			public void onProgress(int progress, int max) {

			}
			
			@Override
			public void onError(HttpError error) {
				// Stopping both ends whichever pull-down or load-more state started this request.
				my_appointment_list.stopLoadMore();
				my_appointment_list.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");   
				String date = sDateFormat.format(new Date());
				my_appointment_list.setRefreshTime(date);
				// Undoes the increment from onLoadMore so the next load-more asks for the same
				// page again; for example, a failed page 3 sets currentPage back to 2. It is
				// skipped if a refresh has already reset currentPage, because page then no longer
				// equals it.
				if (page > 1 && page == currentPage) {
					currentPage = page - 1;
				}
				// 101: network error
				if (error != null) {
					if (error.getErrorCode() == 101) {
						if (adapter.getCount() > 0) {
							Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
						} else {
							setErrorView();
						}
					}
				}
			}
			
			@Override
			public void onEnd(HttpResult result) {
				my_appointment_list.stopLoadMore();
				my_appointment_list.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");   
				String date = sDateFormat.format(new Date());
				my_appointment_list.setRefreshTime(date);
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String ms = json.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy data = json.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();
							List<AppointmentTimeSlotInfo> list = gson.fromJson(data.toString(), new TypeToken<List<AppointmentTimeSlotInfo>>(){}.getType());
							// For example, 10 items keep load-more on, while 7 items mean this was
							// the last page and turn it off.
							if (list != null && list.size() >= page_size) {
								my_appointment_list.setPullLoadEnable(true);
							} else {
								my_appointment_list.setPullLoadEnable(false);
							}
							// A null list, or a page that is no longer current, leaves the adapter
							// untouched; an empty list clears it on page 1 and leaves it untouched
							// on later pages.
							if (list != null && page == currentPage && (list.size() > 0 || page == 1))
							{
								// Page 1 replaces all rows, which a refresh needs in order to drop
								// old ones, while later pages append.
								if(page == 1){
									adapter.setData(list);
								} else {
									adapter.addData(list);
								}	
							}
						}
						// When success is 0 but data is absent, the adapter keeps its rows, so the
						// list or the empty panel follows whatever it already held.
						if (adapter.getCount() > 0) {
							disableErrorView();
						} else {
							setEmptyView();
						}
					} else {
						// A non-zero success shows the server's message, and the page counter is
						// not rolled back on this path.
						Toast.makeText(getCurrentActivity(), ms, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// Only the loads from initView, retry and onActivityResult pass true; pull-to-refresh and
		// load-more pass false.
		task.setShow_progressbar(show);
		HttpSetting setting = new HttpSetting();
		// At this point currentPage still equals the captured page, so page 2 requests
		// time_slots?page=2.
		setting.setFunctionId("time_slots?page=" + currentPage);
		setting.setUrl("https://api.clinic.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		task.executes(setting);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Advanced before the request is sent, and onError rolls it back if this page fails.
		currentPage ++;
		loadData(false);
	}
	
	//添加结果返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the add screen reloads from page 1 with the progress bar, and any
		// other result leaves the list unchanged.
		if (resultCode == RESULT_OK
				&& requestCode == add_req) {
			currentPage = 1;
			loadData(true);
		}
	}
}
