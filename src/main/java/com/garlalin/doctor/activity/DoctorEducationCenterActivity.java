/*
 * Shows a paged list of course articles. init sets the title, and initView binds an XListView with
 * pull-to-refresh and pull-to-load both switched off, then loadData(true) fetches page 1. Each
 * non-empty page either replaces or extends the adapter's data and advances currentPage.
 * Pull-to-load is switched on only after a full page of page_size items arrives, and onLoadMore
 * then fetches the next page without a progress bar. Tapping a course item stores a flag in
 * SharedPreferences, then opens SimpleWebView, opens the preview editor or shows a toast,
 * depending on the item's workflow_state.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DoctorEducationCenterAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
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

public class DoctorEducationCenterActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	private DoctorEducationCenterAdapter adapter;
	private RelativeLayout error_layout;
	/**
	 * Next page to request, counted from 1; it advances only after a non-empty page arrives, so a
	 * value of 1 also means nothing has been loaded yet.
	 */
	private int currentPage = 1;
	/**
	 * Sent as the limit; a page with fewer items than this is treated as the last page.
	 */
	private int page_size = 10;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.doctor_education_center_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("医生学习园地");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
		loadData(true);
	}

	private void initView() {
		currentPage = 1;
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		listView = (XListView) findViewById(R.id.article_list_self_edit);
		adapter = new DoctorEducationCenterAdapter(getCurrentActivity());
		// Pull-to-refresh stays off for good; pull-to-load starts off and only loadData turns it
		// on.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one ahead of adapter indices here, so position 1 maps to the
				// first article.
				ArticleInfo info = adapter.getItem(position - 1);
				if (info != null) {
					// Only items of type "course" respond to a tap; other types do nothing.
					if ("course".equals(info.getType())) {
						SharedPreferences pl = getSharedPreferences(
								"education_doamin", MODE_PRIVATE);
						// The value 3 is written before the state check, so it is stored even when
						// only the toast is shown.
						pl.edit().putInt("to_ppt_edit_preview_activity", 3).commit();
						// Routing: "published" opens SimpleWebView; "ready" opens the preview
						// editor; the three making states show a toast; any other state, including
						// null, also opens the preview editor.
						if ("published"
								.equals(info.getWorkflow_state())) {// 作品已发布，直接播放
							Intent intent = new Intent(getCurrentActivity(),
									SimpleWebView.class);
							intent.putExtra("article_info", info);
							startActivity(intent);
						} else if ("ready"
								.equals(info.getWorkflow_state())) {
							// 制作已完成，可以预览
							Intent intent = new Intent(getCurrentActivity(),
									PowerpointTemplateEditPreviewActivity.class);
							intent.putExtra("article_info", info);
							startActivity(intent);
						} else if ("making"
								.equals(info.getWorkflow_state())
								|| "re_making"
										.equals(info.getWorkflow_state())
								|| "unpublish_making"
										.equals(info.getWorkflow_state())) {
							Toast.makeText(getCurrentActivity(), "视频制作中，请稍后再试！",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(getCurrentActivity(),
									PowerpointTemplateEditPreviewActivity.class);
							intent.putExtra("article_info", info);
							startActivity(intent);
						}
					}
				}
			}
		});
	}

	private void loadData(boolean isShowProgressBar) {
		HttpTask task = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			@SuppressLint("SimpleDateFormat")
			public void onEnd(HttpResult result) {
				// Both loading indicators are stopped and the refresh time is stamped on every
				// response, whatever its content.
				listView.stopRefresh();
				listView.stopLoadMore();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String time = sDateFormat.format(new Date());
				listView.setRefreshTime(time);

				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");

					if (success == 0) {
						JSONArrayPoxy data = json.getJSONArrayOrNull("data");
						Gson gson = new Gson();
						// The TypeToken is needed because Gson cannot recover the generic List
						// element type from a plain class.
						List<ArticleInfo> articles=gson.fromJson(data.toString(), new TypeToken<List<ArticleInfo>>() {}.getType());
						if (articles!=null&&
								articles.size() > 0) {
							// With page_size 10, a page of 10 keeps pull-to-load on and a page of
							// 7 turns it off; after a full last page, the next request comes back
							// empty and the else branch turns it off.
							if (articles.size() < page_size) {
								listView.setPullLoadEnable(false);
							} else {
								listView.setPullLoadEnable(true);
							}

							// Page 1 replaces the adapter data and later pages append; because
							// currentPage only advances here, an empty or failed load asks for the
							// same page again next time.
							if (currentPage == 1) {
								adapter.setData(articles);
							} else {
								adapter.addData(articles);
							}
							currentPage++;
						} else if (currentPage == 1) {
							// A null or empty list on the first page hides the list and shows
							// error_layout.
							listView.setVisibility(View.GONE);
							error_layout.setVisibility(View.VISIBLE);
						} else {
							listView.setPullLoadEnable(false);
						}
					} else {
						// 请求成功 但取不到数据success不等于0 toast message
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
						// After a server-side failure pull-to-load is turned off, so the failed
						// page cannot be requested again by pulling.
						listView.setPullLoadEnable(false);
					}
				} else {
					// 取result的json数据为null
					listView.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(HttpError error) {
				listView.stopRefresh();
				listView.stopLoadMore();
				if (error != null) {
					// Only error code 101 produces a toast; other codes are not reported to the
					// user.
					if (error.getErrorCode() == 101) {
						// 网络错误
						Toast.makeText(getCurrentActivity(),
								"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

		};
		// The first load shows the progress bar; load-more calls pass false and load quietly.
		task.setShow_progressbar(isShowProgressBar);
		// 创建HttpSetting并设置请求参数
		HttpSetting setting = new HttpSetting();
		// For example, page 2 gives "courses/mdp_doctor_version_list?page=2&limit=10".
		setting.setFunctionId("courses/mdp_doctor_version_list?page="
				+ currentPage + "&limit=" + page_size);
		setting.setUrl("https://api.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		// 执行Task
		task.executes(setting);
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// currentPage already points past the last page received, so this fetches the following
		// page.
		loadData(false);
	}
}
