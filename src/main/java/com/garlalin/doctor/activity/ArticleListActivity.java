/*
 * Shows two paged article lists, everyone's articles (scope=all) and the user's own (scope=my),
 * with a radio pair choosing which one is visible. Each list is fetched 10 items per page from the
 * same JSON endpoint. A pull-to-refresh resets its page counter to 1 and replaces the adapter's
 * data, while load-more requests the next page and appends it. The per-list flags and page
 * counters are shared by all request methods and are reset when an edited article reports a
 * change, which forces the lists to reload. The upload button and the dialog branch on the locally
 * stored user state.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleAdapter;
import com.garlalin.doctor.adapter.ArticleEditAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Every response handler builds a SimpleDateFormat without an explicit Locale, which this
 * suppression covers.
 */
@SuppressLint("SimpleDateFormat")
public class ArticleListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Profile loaded from the local database for the current user in init. Its state decides
	 * whether upload is allowed and where the authentication dialog sends the user.
	 */
	private UserProfileInfo info;

	private RadioButton btn_article_all;
	private RadioButton btn_article_self;
	private LinearLayout no_article_layout;

	private Button btn_upload;

	/**
	 * Both list views share this activity as their pull listener, and only one is visible at a
	 * time, so onRefresh and onLoadMore pick the target by the checked radio button.
	 */
	private XListView article_list_all;
	private XListView article_list_self;

	private ArticleAdapter adapter_all;
	private ArticleEditAdapter adapter_self;

	/**
	 * Request code for opening one of the user's own non-course articles in editable web view
	 * mode; onActivityResult checks it to decide whether to reload.
	 */
	private static final int DELETE_ARTICLE_FLAG = 2;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.article_layout);
	}

	/**
	 * initView must run before initExtra, because initExtra checks a radio button and toggles list
	 * visibility on views that initView looks up.
	 */
	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.my_article);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
				getCurrentActivity());
		initView();
		initExtra();
	}

	/**
	 * When launched with return_refresh_flag, this resets both lists' flags and pages and switches
	 * to the user's list. initView has already shown the "all" list, so clearing all_flag makes it
	 * reload when that tab is chosen again.
	 */
	private void initExtra() {
		boolean refresh_flag = getIntent().getBooleanExtra(
				"return_refresh_flag", false);
		if (refresh_flag) {
			all_flag = false;
			self_flag = false;
			allCurrentPage = 1;
			selfCurrentPage = 1;
			btn_article_self.setChecked(true);
			change(SELF);
		}

	}

	/**
	 * Shows the chosen list and its controls, then loads it. A false flag means the list has not
	 * been loaded since the last reset, so the first load shows the progress bar.
	 */
	private void change(int type) {
		switch (type) {
		case SELF:
			btn_upload.setVisibility(View.VISIBLE);
			article_list_self.setVisibility(View.VISIBLE);
			article_list_all.setVisibility(View.GONE);
			// The user's list is refetched on every switch to it; the flag only decides whether
			// the progress bar appears.
			if (!self_flag) {
				self_flag = true;
				selfRefreshArticleList(SELF, true);
			} else {
				selfRefreshArticleList(SELF, false);
			}
			break;
		case ALL:
			btn_upload.setVisibility(View.GONE);
			article_list_all.setVisibility(View.VISIBLE);
			article_list_self.setVisibility(View.GONE);
			no_article_layout.setVisibility(View.GONE);
			// The "all" list is fetched only on its first showing after a reset; later switches
			// keep the data already in the adapter.
			if (!all_flag) {
				all_flag = true;
				allRefreshArticleList(ALL, true);
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with refresh_flag set triggers a reload. Clearing both flags
		// makes the user's list reload with a progress bar and the "all" list reload on its next
		// showing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DELETE_ARTICLE_FLAG:
				if (data.getBooleanExtra("refresh_flag", false)) {
					all_flag = false;
					self_flag = false;
					allCurrentPage = 1;
					selfCurrentPage = 1;
					change(SELF);
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	/**
	 * Instance constants, yet still compile-time constants, so the switch in change can use them
	 * as case labels.
	 */
	private final int SELF = 1;
	private final int ALL = 2;

	private void initView() {
		no_article_layout = (LinearLayout) findViewById(R.id.no_article_layout);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the "authenticated" state may start a new upload; any other state opens the
				// authentication dialog.
				if ("authenticated".equals(info.getState())) {//doctor's authed status
					// commit() writes synchronously, so both values are stored before the next
					// screen starts.
					getSharedPreferences("education_doamin",
							Context.MODE_PRIVATE).edit()
							.putInt("to_ppt_edit_preview_activity", 0)
							.commit();
					getSharedPreferences("education_doamin",
							Context.MODE_PRIVATE)
							.edit()
							.putString("new_ppt_from",
									"patient_endpoint")
							.commit();
					Intent intent = new Intent(ArticleListActivity.this,
							EducationContentTypeActivity.class);
					startActivity(intent);

				} else {
					showConfirmDialogAuthed();
				}
			}
		});
		btn_article_all = (RadioButton) findViewById(R.id.btn_article_all);
		btn_article_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				change(ALL);
			}
		});
		btn_article_self = (RadioButton) findViewById(R.id.btn_article_self);
		btn_article_self.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change(SELF);
			}
		});

		article_list_all = (XListView) findViewById(R.id.article_list_all);
		article_list_all.setPullRefreshEnable(true);
		article_list_all.setPullLoadEnable(false);
		article_list_all.setXListViewListener(this);
		adapter_all = new ArticleAdapter(getCurrentActivity());
		article_list_all.setAdapter(adapter_all);
		article_list_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Click positions count one row ahead of the adapter items, so position - 1
				// indexes the adapter. Articles without a red URL only show a read-error toast.
				if (adapter_all.getItem(position - 1).getRed_url() != null) {

					// Opens the article read-only; the web view is started without a result, so it
					// cannot trigger a reload.
					getSharedPreferences("education_doamin",
							Context.MODE_PRIVATE).edit()
							.putBoolean("article_edit", false).commit();

					Intent intent = new Intent(getCurrentActivity(),
							SimpleWebView.class);
					ArticleInfo info = adapter_all.getItem(position - 1);
					intent.putExtra("article_info", info);
					startActivity(intent);
				} else {
					Toast.makeText(getCurrentActivity(),
							R.string.read_article_error, Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		article_list_self = (XListView) findViewById(R.id.article_list_self);
		article_list_self.setPullRefreshEnable(true);
		article_list_self.setPullLoadEnable(false);
		article_list_self.setXListViewListener(this);
		adapter_self = new ArticleEditAdapter(getCurrentActivity());
		article_list_self.setAdapter(adapter_self);
		article_list_self.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The null check skips clicks that map to no adapter item.
				ArticleInfo articleInfo = adapter_self.getItem(position - 1);
				if(articleInfo != null){
					// Course items open either the web view or the PPT edit preview depending on
					// their workflow state, and the edit-preview flag is reset to 0 before either.
					if("course".equals(articleInfo.getType())){//doctor's education content
						getSharedPreferences("education_doamin",
								Context.MODE_PRIVATE).edit()
								.putInt("to_ppt_edit_preview_activity", 0)
								.commit();

						if("published".equals(articleInfo.getWorkflow_state())){/**视频发布后 */
							Intent intent = new Intent(getCurrentActivity(),
									SimpleWebView.class);
							intent.putExtra("article_info", articleInfo);
							startActivity(intent);
						}else if("ready".equals(articleInfo.getWorkflow_state())){/**可以发布时 */
							Intent intent = new Intent(getCurrentActivity(),
									PowerpointTemplateEditPreviewActivity.class);
							intent.putExtra("article_info", articleInfo);
							startActivity(intent);
						}else if ("making".equals(articleInfo.getWorkflow_state())
								|| "re_making".equals(articleInfo.getWorkflow_state())
								|| "unpublish_making".equals(articleInfo.getWorkflow_state())) {
							// While the video is still being made, re-made or unpublished, the
							// item cannot be opened and a "video in production, try later" toast
							// appears.
							Toast.makeText(getCurrentActivity(), "视频制作中，请稍后再试！", Toast.LENGTH_SHORT).show();
						}else{
							// Any workflow state not matched above also opens the edit preview,
							// the same as "ready".
							Intent intent = new Intent(getCurrentActivity(),
									PowerpointTemplateEditPreviewActivity.class);
							intent.putExtra("article_info", articleInfo);
							startActivity(intent);
						}
					}else{
						// Other article types open the web view in edit mode and expect a result,
						// so a change made there reloads the lists through onActivityResult.
						Intent intent = new Intent(getCurrentActivity(),
								SimpleWebView.class);
						getSharedPreferences("education_doamin",
								Context.MODE_PRIVATE).edit()
								.putBoolean("article_edit", true)
								.commit();
						intent.putExtra("article_info",
								articleInfo);
						startActivityForResult(intent, DELETE_ARTICLE_FLAG);
					}
				}
			}
		});
		btn_article_all.setChecked(true);
		change(ALL);
	}

	/**
	 * 完成实名认证对话框
	*/
	public void showConfirmDialogAuthed() {
		// The dialog is shown before its window content is replaced, because the AlertDialog
		// builds its own content when first shown and would overwrite a layout set earlier.
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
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
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users waiting for review or rejected go to the certification progress screen,
				// users in init or base_info_updated go to start authentication, and any other
				// state just closes the dialog.
				if ("waiting_auth".equals(info.getState())
						|| "auth_rejected".equals(info
								.getState())) {
					Intent intent = new Intent(getCurrentActivity(),
							CertificationProcessActivity.class);
					startActivity(intent);
				} else if ("init".equals(info.getState())
						|| "base_info_updated".equals(info
								.getState())) {
					Intent intent = new Intent(getCurrentActivity(),
							GoAuthenticationActivity.class);
					startActivity(intent);
				}
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

			}
		});
		// The two flags are distinct bits, so their sum is the same as OR-ing them. Clearing them
		// lets the dialog window take focus and the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				+ WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Pull-to-refresh reloads only the visible list, without a progress bar, since the list's own
	 * header shows the refresh.
	 */
	@Override
	public void onRefresh() {
		if (btn_article_all.isChecked()) {
			allRefreshArticleList(ALL, false);
		}
		if (btn_article_self.isChecked()) {
			selfRefreshArticleList(SELF, false);
		}

	}

	/**
	 * Next page to request for the user's list; a refresh resets it to 1 and each successful
	 * response with a data array moves it forward.
	 */
	private int selfCurrentPage = 1;

	private void selfRefreshArticleList(int type, boolean show) {
		// A refresh always restarts at page 1, so the request below asks for the first 10 items.
		selfCurrentPage = 1;
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Both pull indicators are stopped and the refresh time is stamped for every
				// response that reaches onEnd, whatever its content.
				article_list_self.stopRefresh();
				article_list_self.stopLoadMore();
							SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy年MM月dd日 HH:mm:ss");
					String date = sDateFormat.format(new java.util.Date());
					article_list_self.setRefreshTime(date);

				if (httpResult != null && httpResult.getJsonObject() != null) {

					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");

					String message = jSONObjectProxy
							.getStringOrNull("message");
					// A success value of 0 marks a good response; any other value shows the
					// server's message and disables load-more.
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();

							List<ArticleInfo> list = gson.fromJson(
									data.toString(),
									new TypeToken<List<ArticleInfo>>() {
									}.getType());

							// The counter advances whenever a data array arrives, even an empty
							// one. A refresh sends page=1 and leaves 2, so the next load-more asks
							// for page=2.
							selfCurrentPage++;
							// A full page of 10 items (the request limit) suggests more may
							// follow, so load-more is enabled only then; a shorter page is treated
							// as the end.
							if (list != null && list.size() >= 10) {
								article_list_self.setPullLoadEnable(true);
							} else {
								article_list_self.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								adapter_self.setData(list);
								no_article_layout.setVisibility(View.GONE);
								article_list_self.smoothScrollToPosition(0);
							} else {
								// An empty or null list is still passed to the adapter, replacing
								// the old items, and the "no articles" view is shown.
								adapter_self.setData(list);
								no_article_layout.setVisibility(View.VISIBLE);
							}

						} else {
							article_list_self.setPullLoadEnable(false);
						}

					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
						article_list_self.setPullLoadEnable(false);
					}

				}

			}

			@Override
			public void onError(HttpError httpError) {
				article_list_self.stopRefresh();
				article_list_self.stopLoadMore();
				// Only error code 101 shows the network-error toast; other errors only stop the
				// pull indicators.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		// The progress bar is shown only on a list's first load after a reset; pull-driven calls
		// pass false.
		httpTask.setShow_progressbar(show);
		// 设置参数
		HttpSetting httpSetting = new HttpSetting();
		// The page number is read when the request is built, after it was reset to 1 above.
		httpSetting.setFunctionId("communities?scope=my&page=" + selfCurrentPage
				+ "&limit=10");

		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Next page to request for the "all" list, kept the same way as selfCurrentPage.
	 */
	private int allCurrentPage = 1;

	/**
	 * Same flow as selfRefreshArticleList, except that an empty result leaves the old items in the
	 * adapter and never shows the "no articles" view.
	 */
	private void allRefreshArticleList(int type, boolean show) {
		allCurrentPage = 1;
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				article_list_all.stopRefresh();
				article_list_all.stopLoadMore();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				article_list_all.setRefreshTime(date);
				if (httpResult != null && httpResult.getJsonObject() != null) {

					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");

					String message = jSONObjectProxy
							.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();

							List<ArticleInfo> list = gson.fromJson(
									data.toString(),
									new TypeToken<List<ArticleInfo>>() {
									}.getType());

							allCurrentPage++;
							if (list != null && list.size() >= 10) {
								article_list_all.setPullLoadEnable(true);
							} else {
								article_list_all.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								adapter_all.setData(list);
								article_list_all.smoothScrollToPosition(0);
							}

						} else {
							article_list_all.setPullLoadEnable(false);
						}

					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
						article_list_all.setPullLoadEnable(false);
					}

				}

			}

			@Override
			public void onError(HttpError httpError) {
				article_list_all.stopRefresh();
				article_list_all.stopLoadMore();
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		httpTask.setShow_progressbar(show);
		// 设置参数
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("communities?scope=all&page=" + allCurrentPage
				+ "&limit=10");

		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);

	}

	/**
	 * False until the matching list has been loaded since the last reset; change reads them to
	 * pick a first load with a progress bar.
	 */
	private boolean self_flag = false;
	private boolean all_flag = false;

	/**
	 * Load-more fetches the next page of whichever list is visible; it is only possible after a
	 * full 10-item page enabled it.
	 */
	@Override
	public void onLoadMore() {
		if (btn_article_all.isChecked()) {
			allLoadArticleList(ALL, false);
		}
		if (btn_article_self.isChecked()) {
			selfLoadArticleList(SELF, false);
		}

	}

	/**
	 * Unlike the refresh, this keeps allCurrentPage unchanged and requests it directly, so after a
	 * refresh it asks for page 2, then 3, and so on.
	 */
	private void allLoadArticleList(int type, boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				article_list_all.stopRefresh();
				article_list_all.stopLoadMore();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				article_list_all.setRefreshTime(date);
				if (httpResult != null && httpResult.getJsonObject() != null) {

					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");

					String message = jSONObjectProxy
							.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();

							List<ArticleInfo> list = gson.fromJson(
									data.toString(),
									new TypeToken<List<ArticleInfo>>() {
									}.getType());

							allCurrentPage++;
							if (list != null && list.size() >= 10) {
								article_list_all.setPullLoadEnable(true);
							} else {
								article_list_all.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								// New items are appended after those already shown; the scroll
								// position is not changed.
								adapter_all.addData(list);
							}

						} else {
							article_list_all.setPullLoadEnable(false);
						}

					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
						article_list_all.setPullLoadEnable(false);
					}

				}

			}

			@Override
			public void onError(HttpError httpError) {
				article_list_all.stopRefresh();
				article_list_all.stopLoadMore();
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		httpTask.setShow_progressbar(show);
		// 设置参数
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("communities?scope=all&page=" + allCurrentPage
				+ "&limit=10");

		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);

	}

	/**
	 * Mirrors allLoadArticleList for the user's list; an empty page adds nothing and leaves the
	 * "no articles" view unchanged.
	 */
	private void selfLoadArticleList(int type, boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				article_list_self.stopRefresh();
				article_list_self.stopLoadMore();
			    SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");   
		        String date    =    sDateFormat.format(new    java.util.Date());
				article_list_self.setRefreshTime(date);

				if (httpResult != null && httpResult.getJsonObject() != null) {

					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");

					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (data != null) {
							Gson gson = new Gson();

							List<ArticleInfo> list = gson.fromJson(
									data.toString(),
									new TypeToken<List<ArticleInfo>>() {
									}.getType());

							selfCurrentPage++;
							if (list != null && list.size() >= 10) {
								article_list_self.setPullLoadEnable(true);
							} else {
								article_list_self.setPullLoadEnable(false);
							}
							if (list != null && list.size() > 0) {
								adapter_self.addData(list);
							}

						} else {
							article_list_self.setPullLoadEnable(false);
						}

					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
						article_list_self.setPullLoadEnable(false);
					}

				}

			}

			@Override
			public void onError(HttpError httpError) {
				article_list_self.stopRefresh();
				article_list_self.stopLoadMore();
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int current, int total) {

			}
		};
		httpTask.setShow_progressbar(show);
		// 设置参数
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("communities?scope=my&page=" + selfCurrentPage
				+ "&limit=10");

		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);

	}
}
