/*
 * Shows the user's joined and recommended projects in two grids, each with a placeholder text when
 * its list is empty. Every onResume reloads the user profile and calls initData, which shows the
 * projects stored in ProjectDBHelper and asks the server only when none are stored. Pulling the
 * scroll view down calls updateData, and entering an invitation code calls loadData. Both of these
 * parse the returned project set, redraw the grids through setView and write the set back to the
 * local store. The title button opens the code dialog only for an authenticated profile; otherwise
 * it opens a prompt that leads to a certification screen.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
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

public class ProjectActivity extends BaseActivity {

	private GridView listview_add, listview_recommend;
	private ProjectAdapter adapter_add, adapter_recommend;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private TextView no_join, no_recommend;
	/**
	 * Created once in init and reused by showDialog on every invitation-code entry;
	 * showConfirmDialogAuthed builds its own local dialog instead.
	 */
	private Dialog dlg;
	/**
	 * Assigned only in onResume, from the local user store; its state string decides which dialog
	 * the title button opens and where the certification prompt leads.
	 */
	private UserProfileInfo info;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_project);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.project);
		dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		setTitleBtnRight(R.string.add_invitation_code, new OnClickListener() {

			public void onClick(View v) {
				// The constant comes first, so a null state selects the certification prompt.
				if ("authenticated".equals(info.getState())) {
					showDialog();
				} else {
					showConfirmDialogAuthed();
				}
			}
		});
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			public void onClick(View v) {
				ProjectActivity.this.finish();
			}
		});
		initView();
	}

	/**
	 * Builds a new dialog on each call from the shared dialog_layout. The confirm button routes by
	 * profile state, and any state other than the four checked below only dismisses the dialog.
	 */
	public void showConfirmDialogAuthed() {
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		// show() runs before setContentView because AlertDialog installs its own layout when it is
		// shown; setting the window content afterwards replaces that layout with the custom one.
		dlg.show();
		Window window = dlg.getWindow();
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

			public void onClick(View v) {
				// waiting_auth and auth_rejected go to the progress screen, and init and
				// base_info_updated go to the first step of authentication.
				if ("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState())) {
					// 审核中或被驳回
					Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
					startActivity(intent);
				} else if ("init".equals(info.getState()) || "base_info_updated".equals(info.getState())) {
					// 未实名认证 进入认证页面step1
					Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
					startActivity(intent);

				}

				dlg.dismiss();

			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and the input method, and the
		// soft-input mode asks for the keyboard when the window appears.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Reloaded on every resume, so a state changed on a certification screen applies when the
		// user returns here.
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		initData();
	}

	/* 显示邀请码 */
	private void showDialog() {
		// The field dialog is shown before its content is replaced, for the same reason as in
		// showConfirmDialogAuthed.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_input_right_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("邀请码");

		final EditText content_edit = (EditText) window.findViewById(R.id.content_edit);

		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Input is trimmed before the check, so "  " counts as empty and "  AB12 " is sent
				// as "AB12" inside the Gson form of InvitationCode.
				if (!StringUtils.isEmpty(content_edit.getText().toString().trim())) {
					Gson gson = new Gson();
					InvitationCode code = new InvitationCode();
					code.setCode(content_edit.getText().toString().trim());
					String jsonobject = gson.toJson(code);
					loadData(jsonobject, true);
				} else {
					Toast.makeText(getCurrentActivity(), "请输入邀请码", Toast.LENGTH_SHORT).show();
				}

				// The dialog closes on both branches, so after an empty entry the user must reopen
				// it to try again.
				dlg.dismiss();

			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	@SuppressWarnings("serial")
	private void loadData(String jsonobject, boolean isShow) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
				if (error != null) {
					// 101: 网络连接错误
					if (error.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (success == 0) {
						JSONObjectProxy data = json.getJSONObjectOrNull("data");
						// The notice is read only when data exists, so a reply without data still
						// avoids a null dereference here.
						String notice = data != null ? data.getStringOrNull("notice") : null;
						if (!StringUtils.isEmpty(notice)) {
							Toast.makeText(getCurrentActivity(), notice, Toast.LENGTH_SHORT).show();
						}
						if(data!=null){
						Gson gson = new Gson();
						TotalProject infos = gson.fromJson(data.toString(), new TypeToken<TotalProject>() {
						}.getType());
						setView(infos);
						// The view is redrawn first and the store is written afterwards, so the
						// next initData finds the joined project locally.
						ProjectDBHelper.insertAllProjects(infos, getCurrentActivity(), getCurrentActivity().getUser_id());
					
							
						}
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		httpTask.setShow_progressbar(isShow);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("projects/join");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpSetting.setJsonParams(jsonobject);
		httpTask.execute(httpSetting);
	}

	/*
	 * 优先使用本地缓存的项目，没有时从服务器获取
	 */
	private void initData() {
		// A count above zero and a non-null set are both required. For example, a count of 0 falls
		// through to updateData(false), which fetches without the progress bar.
		int projects_num=ProjectDBHelper.getProjectssNum(getCurrentActivity().getUser_id(), getCurrentActivity());
		TotalProject projects=ProjectDBHelper.getAllProjects(getCurrentActivity().getUser_id(), getCurrentActivity());
		if(projects!=null && projects_num>0) {
			setView(projects);
		} else {
			updateData(false);
		}
	}

	/**
	 * A null set leaves both grids unchanged. Each list is handled on its own: null or empty
	 * clears its adapter and shows its placeholder. For example, 3 joined and 0 recommended
	 * projects fill the first grid and show no_recommend. It needs the adapters that initView
	 * creates.
	 */
	private void setView(TotalProject infos) {
		if(infos!=null) {
		List<InvitationInfo> projects_add = infos.getJoined_projects();
		List<InvitationInfo> projects_recommend = infos.getRecommend_projects();
		if (projects_add == null || projects_add.size() <= 0) {
			adapter_add.setData(null);
			no_join.setVisibility(View.VISIBLE);
		} else {
			adapter_add.setData(projects_add);
			no_join.setVisibility(View.GONE);
		}

		if (projects_recommend == null || projects_recommend.size() <= 0) {
			adapter_recommend.setData(null);
			no_recommend.setVisibility(View.VISIBLE);
		} else {
			adapter_recommend.setData(projects_recommend);
			no_recommend.setVisibility(View.GONE);
		}
		}
	}

	/**
	 * Binds the views and creates the two adapters; setView depends on both, so this runs in init
	 * before any data arrives.
	 */
	private void initView() {
		no_join = (TextView) findViewById(R.id.no_join);
		no_recommend = (TextView) findViewById(R.id.no_recommend);
		listview_add = (GridView) findViewById(R.id.listview_add);
		listview_recommend = (GridView) findViewById(R.id.listview_recommend);
		adapter_add = new ProjectAdapter(getCurrentActivity());
		adapter_recommend = new ProjectAdapter(getCurrentActivity());
		listview_add.setAdapter(adapter_add);
		listview_recommend.setAdapter(adapter_recommend);

		listview_add.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// listview_add子项的单击事件
				String url = adapter_add.getItem(position).getUrl();
				if (url != null && !url.equals("")) {
					// Stores the flag value 1 under the key in the education_doamin preferences
					// before opening the web view; commit writes it synchronously.
					getCurrentActivity().getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit().putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent toEnterPpt = new Intent(getCurrentActivity(), SimpleWebView.class);

					toEnterPpt.putExtra("title", adapter_add.getItem(position).getName());
					toEnterPpt.putExtra("url", url);
					toEnterPpt.putExtra("show_title", false);
					getCurrentActivity().startActivity(toEnterPpt);
				}
			}
		});

		listview_recommend.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// listview_recommend子项的单击事件
				String url = adapter_recommend.getItem(position).getUrl();
				if (url != null && !url.equals("")) {
					getCurrentActivity().getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit().putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent toEnterPpt = new Intent(getCurrentActivity(), SimpleWebView.class);

					toEnterPpt.putExtra("title", adapter_recommend.getItem(position).getName());
					toEnterPpt.putExtra("url", url);
					toEnterPpt.putExtra("show_title", false);
					getCurrentActivity().startActivity(toEnterPpt);
				}
			}
		});

		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptr_sc);
		// Starts the scroll view at the top, and the mode below allows pulling only from the start
		// edge.
		pullToRefreshScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
		pullToRefreshScrollView.setMode(Mode.PULL_FROM_START);
		pullToRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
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
	 * Fetches the full project set from projects. On a success of 0 with a non-null parsed set, it
	 * redraws the grids and overwrites the local store; otherwise it toasts the server message.
	 * Every path through onError and onEnd calls onRefreshComplete, so the pull indicator stops
	 * even when the result is null.
	 */
	public void updateData(boolean isShow) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
				if (error != null) {
					// 101: 网络连接错误
					if (error.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试", Toast.LENGTH_LONG).show();
					}
				}
				pullToRefreshScrollView.onRefreshComplete();
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (success == 0) {
						JSONObjectProxy data = json.getJSONObjectOrNull("data");
						if (data != null) {
							Gson gson = new Gson();
							TotalProject infos = gson.fromJson(data.toString(), new TypeToken<TotalProject>() {
							}.getType());
							if(infos!=null) {
							setView(infos);		
							ProjectDBHelper.insertAllProjects(infos, getCurrentActivity(), getCurrentActivity().getUser_id());
							}
						}
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
				pullToRefreshScrollView.onRefreshComplete();
			}
		};
		httpTask.setShow_progressbar(isShow);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("projects");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.execute(httpSetting);
	}

}
