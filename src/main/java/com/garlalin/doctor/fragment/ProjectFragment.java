/*
 * Shows the signed-in user's joined and recommended projects in two grids, and lets the user join
 * a project with an invitation code. Each time the fragment resumes it reloads the user profile
 * and shows projects cached in ProjectDBHelper. If nothing is cached it fetches the list over HTTP
 * instead. Both the list fetch and the invitation-code request pass their parsed TotalProject to
 * setView and then write it back to the cache, so the screen and the database stay in step.
 * initView must run before any setView call, because setView writes into the adapters and
 * placeholder views that initView creates.
 */
package com.garlalin.doctor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.adapter.ProjectAdapter;
import com.garlalin.doctor.bean.InvitationCode;
import com.garlalin.doctor.bean.InvitationInfo;
import com.garlalin.doctor.bean.TotalProject;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.PullToRefreshBase;
import com.garlalin.doctor.view.PullToRefreshBase.Mode;
import com.garlalin.doctor.view.PullToRefreshBase.OnRefreshListener;
import com.garlalin.doctor.view.PullToRefreshScrollView;

import java.util.List;

public class ProjectFragment extends BaseFragment {

	/**
	 * Grid for projects the user has joined and grid for recommended projects. Each is backed by
	 * its own ProjectAdapter.
	 */
	private GridView listview_add, listview_recommend;

	/**
	 * Created once in init and reused for every invitation-code prompt. showDialog sets its
	 * content view again on each show.
	 */
	private Dialog dlg;

	private PullToRefreshScrollView pullToRefreshScrollView;

	private ProjectAdapter adapter_add, adapter_recommend;
	
	/**
	 * Placeholder texts that setView shows when the matching project list is null or empty.
	 */
	private TextView no_join, no_recommend;
	/**
	 * Reloaded from UserDBHelper on every onResume and read by the title-button and dialog
	 * handlers. It is null until the first onResume.
	 */
	private UserProfileInfo info;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		// 加载new_project_layout布局
		View view = inflater.inflate(R.layout.new_project_layout, container, false);
		// Stores the host activity so that the getCurrentActivity calls throughout this class
		// return it as a FrameActivity.
		setCurrentActivity((FrameActivity) (getActivity()));
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		setPageTitle(R.string.project);
		dlg = new AlertDialog.Builder(getCurrentActivity()).create();

		// The state string decides the route: only "authenticated" opens the invitation-code
		// dialog, and every other state, including a null state, shows the authentication prompt.
		setTitleBtnRight(R.string.add_invitation_code, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("authenticated".equals(info.getState())) {
					showDialog();
				} else {
					showConfirmDialogAuthed();
				}
			}
		});

		initView(view);

	}

	/**
	 * Builds a fresh local dialog that hides the dlg field. Its buttons therefore dismiss this
	 * prompt, not the invitation dialog.
	 */
	public void showConfirmDialogAuthed() {
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// The custom layout is set after show(), because the window's views are looked up from it
		// straight afterwards.
		window.setContentView(R.layout.dialog_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("完成实名认证以使用该功能");
		title.setTextSize(20);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("为了保证信息的准确与安全，在您尚未通过实名认证时，暂不能使用该功能。");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setText("去认证");
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				/**
				 * 之前认证失败 或者 审核中，直接跳认证流程
				 */
				if ("waiting_auth".equals(info.getState())
						|| "auth_rejected".equals(info.getState())) {
					// A user whose earlier attempt is waiting or was rejected re-enters the
					// certification flow directly.
					Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
					startActivity(intent);
					/**
					 * 去认证
					 */
				} else if ("init".equals(info.getState())
						|| "base_info_updated".equals(info
								.getState())) {

					// Users who have not started authentication, or who have only updated base
					// info, go to the start of authentication.
					Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
					startActivity(intent);

				}
				// Dismissed for any state, including states that match neither branch; in that
				// case nothing is opened.
				dlg.dismiss();
			}
		});

		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the window take focus and input, and the soft keyboard is
		// asked to show.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on each resume so that an authentication finished in another activity is seen
		// when the user returns.
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		initData();
	}

	/**
	 * Uses the shared dlg field. Its EditText comes fresh from the layout set on each call, so
	 * earlier input does not carry over.
	 */
	private void showDialog() {

		dlg.show();
		Window window = dlg.getWindow();

		window.setContentView(R.layout.dialog_input_right_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("邀请码");

		final EditText content_edit = (EditText) window.findViewById(R.id.content_edit);

		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Input is trimmed first, so whitespace-only input counts as empty and only shows
				// the toast.
				if (!StringUtils.isEmpty(content_edit.getText().toString().trim())) {
					Gson gson = new Gson();
					InvitationCode code = new InvitationCode();
					code.setCode(content_edit.getText().toString().trim());
					// Sends a JSON object holding the trimmed code, with the progress bar shown.
					// The joined-project result comes back through loadData's onEnd.
					loadData(gson.toJson(code), true);

				} else {
					Toast.makeText(getCurrentActivity(), "请输入邀请码", Toast.LENGTH_SHORT).show();
				}

				// Reached on both paths, so the dialog also closes after an empty-input toast.
				dlg.dismiss();
			}
		});

		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Posts the invitation-code JSON. Unlike updateData, it never touches the pull-to-refresh
	 * view.
	 */
	private void loadData(String jsonobject, boolean show) {

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int cur, int count) {
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 produces a toast; every other error ends without any
				// message.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onEnd(HttpResult httpResult) {

				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");

					// A success value of 0 is the only case handled as success. Any other value
					// shows the server's message.
					if (success == 0) {
						JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");

						// An optional notice inside data is shown before the list is refreshed.
						String notice = data != null ? data.getStringOrNull("notice") : null;
						if (!StringUtils.isEmpty(notice)) {
							Toast.makeText(getCurrentActivity(), notice, Toast.LENGTH_SHORT).show();
						}
						if (data != null) {
							Gson gson = new Gson();
							TotalProject infos = gson.fromJson(data.toString(), new TypeToken<TotalProject>() {
							}.getType());

							// Refreshes the grids first, then replaces the cached projects for the
							// current user id.
							setView(infos);
							ProjectDBHelper.insertAllProjects(infos, getCurrentActivity(), getCurrentActivity()
									.getUser_id());
						}
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("projects/join");
		httpSetting.setUrl("https://work.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// This request uses a different request-type value (2) from the list fetch (1), and it
		// carries JSON parameters.
		httpSetting.setHttp_type(2);
		httpSetting.setJsonParams(jsonobject);
		httpTask.execute(httpSetting);
	}

	/**
	 * Prefers the cache: the network is used only when no row count or no TotalProject is stored.
	 * For example, once one fetch has stored projects, later resumes show cached data until the
	 * user pulls to refresh.
	 */
	private void initData() {
		int count = ProjectDBHelper.getProjectssNum(getCurrentActivity().getUser_id(), getCurrentActivity());
		TotalProject totalProject = ProjectDBHelper.getAllProjects(getCurrentActivity().getUser_id(),
				getCurrentActivity());

		if (totalProject != null && count > 0) {
			setView(totalProject);
		} else {
			// A first load with an empty cache fetches without the progress bar.
			updateData(false);
		}

	}

	/**
	 * A null TotalProject leaves the grids unchanged.
	 */
	private void setView(TotalProject totalProject) {
		if (totalProject != null) {
			List<InvitationInfo> projects_add = totalProject.getJoined_projects();
			List<InvitationInfo> projects_recommend = totalProject.getRecommend_projects();
			// A null or zero-size list clears its adapter and shows its placeholder. Each list is
			// handled on its own, so one grid can be empty while the other is filled.
			if (projects_add != null && projects_add.size() > 0) {
				adapter_add.setData(projects_add);
				no_join.setVisibility(View.GONE);
			} else {
				adapter_add.setData(null);
				no_join.setVisibility(View.VISIBLE);
			}

			if (projects_recommend != null && projects_recommend.size() > 0) {
				adapter_recommend.setData(projects_recommend);
				no_recommend.setVisibility(View.GONE);
			} else {
				adapter_recommend.setData(null);
				no_recommend.setVisibility(View.VISIBLE);
			}

		}
	}

	private void initView(View view) {

		no_join = (TextView) view.findViewById(R.id.no_join);
		no_recommend = (TextView) view.findViewById(R.id.no_recommend);

		listview_add = (GridView) view.findViewById(R.id.listview_add);

		listview_recommend = (GridView) view.findViewById(R.id.listview_recommend);

		// The two adapters are separate, so each click handler reads items from its own grid's
		// adapter.
		adapter_add = new ProjectAdapter(getCurrentActivity());

		adapter_recommend = new ProjectAdapter(getCurrentActivity());

		listview_add.setAdapter(adapter_add);

		listview_recommend.setAdapter(adapter_recommend);

		listview_add.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Items with a null or empty url are ignored when tapped.
				String url = adapter_add.getItem(position).getUrl();

				if (url != null && !url.equals("")) {
					// Writes the flag 1 into shared preferences before opening the web view, so
					// the flag is set by the time the next activity starts.
					getCurrentActivity().getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit()
							.putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
					intent.putExtra("title", adapter_add.getItem(position).getName());
					intent.putExtra("url", url);
					intent.putExtra("show_title", false);
					getCurrentActivity().startActivity(intent);
				}
			}
		});

		// Same behaviour as the joined-projects handler, but it reads from the recommended
		// adapter.
		listview_recommend.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				String url = adapter_recommend.getItem(position).getUrl();

				if (url != null && !url.equals("")) {
					getCurrentActivity().getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit()
							.putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
					intent.putExtra("title", adapter_recommend.getItem(position).getName());
					intent.putExtra("url", url);
					intent.putExtra("show_title", false);
					getCurrentActivity().startActivity(intent);
				}
			}
		});

		// 下拉刷新控件初始化
		pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.ptr_sc);

		// 滚动到顶部
		pullToRefreshScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
		// 设置下拉刷新
		pullToRefreshScrollView.setMode(Mode.PULL_FROM_START);

		// 下拉刷新Listener
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			/**
			 * 下拉刷新
			 */
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull refresh always goes to the network without the progress bar, whatever is
				// in the cache.
				updateData(false);

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {

			}

		});

	}

	/**
	 * Fetches the full project list with no parameters. Both onError and onEnd end the
	 * pull-to-refresh, so the indicator stops whether the request succeeds or fails.
	 */
	public void updateData(boolean isShow) {

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int cur, int count) {
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG).show();
				}
				// Runs after any error, not only error code 101.
				pullToRefreshScrollView.onRefreshComplete();
			}

			@Override
			public void onEnd(HttpResult httpResult) {

				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");

					if (success == 0) {
						JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
						if (data != null) {
							Gson gson = new Gson();
							TotalProject info = gson.fromJson(data.toString(), new TypeToken<TotalProject>() {
							}.getType());

							// Unlike loadData, this also checks the Gson result for null before
							// using it.
							if (info != null) {
								setView(info);
								ProjectDBHelper.insertAllProjects(info, getCurrentActivity(), getCurrentActivity()
										.getUser_id());
							}
						}
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
				// Runs even when the result or its JSON is null, or when success is not 0.
				pullToRefreshScrollView.onRefreshComplete();
			}
		};

		httpTask.setShow_progressbar(isShow);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("projects");
		httpSetting.setUrl("https://work.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.execute(httpSetting);
	}

}
