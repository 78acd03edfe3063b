/*
 * Shows the signed-in user's followed doctors in a paged list, filled by a JSON HTTP request. init
 * sets up the title bar and views, then loads page 1 with a progress bar. onRefresh resets
 * currentPage to 1 and onLoadMore increments it; both reload without the progress bar. The
 * callbacks read the shared currentPage field: page 1 replaces the adapter contents, later pages
 * append to them, and a failed load steps the page back. Pull-up loading stays enabled only while
 * pages come back full.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.FriendListAdapter;
import com.garlalin.doctor.bean.FollowAndFansInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyFollowActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Sent as the page query parameter. Refresh and the retry banner set it to 1, onLoadMore
	 * raises it before requesting, and onError lowers it again when it is above 1.
	 */
	private int currentPage = 1;// 显示页
	/**
	 * Never sent to the server; a page with at least this many items is taken to mean more pages
	 * may follow.
	 */
	private int pageSize = 10;// 每页记录数
	private View parentView;// 父页面
	private XListView listview_my_follow;// 自定义listview
	private FriendListAdapter adapter;// 适配器
	private RelativeLayout no_network_refresh;// 网络异常
	private LinearLayout no_my_follow_layout;// 没有关注
	/**
	 * Holds only the most recently parsed page, not everything in the adapter; onError reads it to
	 * decide whether to hide the network banner.
	 */
	private List<FollowAndFansInfo> list;// 查询后的数据

	@Override
	protected void setCurrentContentView() {
		parentView = getLayoutInflater().inflate(R.layout.activity_my_follow,
				null);
		setContentView(parentView);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("关注");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyFollowActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		initView();
		loadMyFollowData(true);
	}

	/**
	 * 初始化方法
	 */
	private void initView() {
		no_my_follow_layout = (LinearLayout) findViewById(R.id.no_my_follow_layout);
		listview_my_follow = (XListView) findViewById(R.id.listview_my_follow);
		no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
		// Both pull gestures start disabled. onEnd turns refresh on after a successful response,
		// and turns load-more on only when a full page arrives.
		listview_my_follow.setPullLoadEnable(false);
		listview_my_follow.setPullRefreshEnable(false);
		listview_my_follow.setXListViewListener(MyFollowActivity.this);
		adapter = new FriendListAdapter(getCurrentActivity());
		listview_my_follow.setAdapter(adapter);
		// Connectivity is checked only once, here; the banner's click restarts from page 1 with
		// the progress bar, and a later successful response hides it.
		if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
			no_network_refresh.setVisibility(View.VISIBLE);
			no_network_refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentPage = 1;
					loadMyFollowData(true);
				}
			});
		} else {
			no_network_refresh.setVisibility(View.GONE);
		}
	}

	/**
	 * 我的关注Http请求
	 * 
	 * @param show_progreessbar 是否显示进度条
	 */
	private void loadMyFollowData(boolean show_progreessbar) {
		HttpTask myFollowTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onEnd(HttpResult result) {
				// Both spinners are stopped whichever gesture started the request, and the refresh
				// time is set to the current time before the response is examined.
				listview_my_follow.stopLoadMore();
				listview_my_follow.stopRefresh();
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = mSimpleDateFormat.format(new Date());
				listview_my_follow.setRefreshTime(date);
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					// A success value of 0 means the request worked; any other value shows the
					// server's message as a toast and leaves the list unchanged.
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (success == 0) {
						no_network_refresh.setVisibility(View.GONE);
						JSONArrayPoxy jsonArray = json
								.getJSONArrayOrNull("data");
						if (jsonArray != null) {
							Gson gson = new Gson();
							list = gson
									.fromJson(
											jsonArray.toString(),
											new TypeToken<List<FollowAndFansInfo>>() {
											}.getType());
							if (list != null && list.size() > 0) {
								if (currentPage == 1) {
									adapter.setData(list);
								} else {
									adapter.addData(list);
								}
								// With pageSize 10, a page of 10 items enables pull-up loading,
								// while a page of 7 disables it because no further page is
								// expected.
								if (list.size() >= pageSize) {
									listview_my_follow.setPullLoadEnable(true);
								} else {
									listview_my_follow.setPullLoadEnable(false);
								}
							} else {
								// On an empty first page the adapter is cleared, the stored count
								// is fixed and the empty-state layout is shown; an empty later
								// page only disables load-more and keeps the items already shown.
								if (currentPage == 1) {
									adapter.setData(list);
									// 无关注时，修正数据库中的关注人数（不小于0）
									UserProfileInfo userProfileInfo = UserDBHelper
											.getUser(getCurrentActivity()
													.getUser_name(),
													getCurrentActivity());
									// A negative stored following count is clamped to 0 before the
									// profile is written back; counts of 0 or more are written
									// back unchanged.
									int followingDoctorsCount = userProfileInfo
											.getFollowing_doctors_count();
									if (followingDoctorsCount < 0) {
										followingDoctorsCount = 0;
									}
									userProfileInfo
											.setFollowing_doctors_count(followingDoctorsCount);
									UserDBHelper
											.updateDynamicData(
													userProfileInfo,
													getCurrentActivity());
									no_my_follow_layout
											.setVisibility(View.VISIBLE);
									listview_my_follow.setPullLoadEnable(false);
								}
								listview_my_follow.setPullLoadEnable(false);
							}
							listview_my_follow.setPullRefreshEnable(true);
						} else {
							listview_my_follow.setPullLoadEnable(false);
							Toast.makeText(getCurrentActivity(), "暂无更多数据",
									Toast.LENGTH_SHORT).show();
						}
						listview_my_follow.setPullRefreshEnable(true);
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}

				}
			}

			@Override
			public void onError(HttpError error) {
				listview_my_follow.stopLoadMore();
				listview_my_follow.stopRefresh();
				// 加载更多失败时回退页码
				if (currentPage > 1) {
					currentPage--;
				}
				// Only error code 101 shows a toast; any other error just stops the spinners and
				// rolls the page back.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
					// 已有数据时隐藏网络异常提示
					if (list != null && list.size() > 0) {
						no_network_refresh.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		// The initial load and the retry click pass true; gesture loads pass false because the
		// list shows its own header or footer spinner.
		myFollowTask.setShow_progressbar(show_progreessbar);
		HttpSetting webSetting = new HttpSetting();
		// The page number is appended to the function id as a query string, so page 3 requests
		// "tweets/doctors/following?page=3".
		webSetting.setFunctionId("tweets/doctors/following" + "?page="
				+ currentPage);
		webSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
		webSetting.setType(ConstHttpProp.TYPE_JSON);
		myFollowTask.executes(webSetting);
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		currentPage = 1;
		loadMyFollowData(false);
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		currentPage++;
		loadMyFollowData(false);
	}

}
