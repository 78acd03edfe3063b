/*
 * Shows the publish page for one video project in a full-screen ProgressWebView with the title bar
 * hidden. The page URL is built from the video_id intent extra and loaded with the user's mobile
 * number and token headers. Without that extra, nothing is loaded and serverHost stays null, so
 * every later link loads without headers. Links are intercepted much as in ProjectDetailActivity,
 * plus one more close form carrying forward=, which either finishes or jumps to the screen
 * recorded in shared preferences. Popup links open ProjectDetailActivity for a result, and a
 * returned target URL is routed through loadWebUrl.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.fragment.faceserver.EducationIntentFactory;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.ProgressWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PublishCourseActivity extends BaseActivity {
	private Map<String, String> map;
	private ProgressWebView orum_content;
	/**
	 * Title bar view, hidden in init so that the page fills the screen.
	 */
	private View title;
	/**
	 * Project id from the intent. The value -1 means the extra was absent, and then no page is
	 * loaded.
	 */
	private int video_id;
	/**
	 * Host of the start URL. Only links to this host get the auth headers.
	 */
	private String serverHost;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_publish_course);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		title = findViewById(R.id.title);
		title.setVisibility(View.GONE);
		// initData must run before initView, because initView reads video_id to decide whether to
		// load a page.
		initData();
		initView();
	}

	private void initData() {
		video_id = getIntent().getIntExtra("video_id", -1);
	}

	private void initView() {
		map = new HashMap<String, String>();
		map.put("X-Doctor-Mobilenum", getUser_name());
		map.put("X-Doctor-Token", getUser_token());
		orum_content = (ProgressWebView) findViewById(R.id.orum_content);
		orum_content.setVisibility(View.VISIBLE);
		// MATCH_PARENT with zero margins makes the web view fill its parent, replacing the layout
		// params from the layout file.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.setMargins(0, 0, 0, 0);
		orum_content.setLayoutParams(rl);
		orum_content.canGoBack();
		orum_content.getSettings().setSupportZoom(false);
		orum_content.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(false);
		orum_content.requestFocus();
		orum_content.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings websettings = orum_content.getSettings();
		websettings.setSaveFormData(false);
		websettings.setJavaScriptEnabled(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setDomStorageEnabled(true);

		orum_content.setWebViewClient(new WebViewClient() {
			// 重写onReceivedError方法
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Unlike ProjectDetailActivity, a load error leaves this screen open.
				super.onReceivedError(view, errorCode, description, failingUrl);
					
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished page posts MSG_DIALOG_HIDE, which sets the web view visible.
				handler.sendEmptyMessage(MSG_DIALOG_HIDE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (null != url) {
					// escape stray '%' signs so that decoding does not fail
					String newUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
					// A lone % as in "5%" becomes "5%25" and decodes back to "5%". If decoding
					// fails, the escaped string is routed as it is.
					if (null != newUrl) {
						try {
							newUrl = URLDecoder.decode(newUrl, "UTF-8");
						} catch (Exception e) {
						}
						if (newUrl.startsWith("cloudoc://cloudoc.cn")) {
							Message msg = new Message();
							msg.what = MSG_CLOUDOC;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						} else if (newUrl.startsWith("cloudoc-popup://cloudoc.cn")
								&& newUrl.contains("target_url=")) {
							Message msg = new Message();
							msg.what = MSG_CLOUDOC_POPUP;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						} else if (newUrl.startsWith("cloudoc-close://cloudoc.cn")
								&& newUrl.contains("forward=")) {
							// This forward= branch must stay ahead of the plain close branch,
							// because both match the same prefix and the first match wins.
							Message msg = new Message();
							msg.what = MSG_CLOUDOC_PUBLISH;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						}  else if (newUrl.startsWith("cloudoc-close://cloudoc.cn")) {
							Message msg = new Message();
							msg.what = MSG_CLOUDOC_CLOSE;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						} else if (serverHost != null
								&& serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
							// The raw url's host decides whether the auth headers are sent.
							orum_content.loadUrl(url, map);
						} else {
							orum_content.loadUrl(url);
						}
					}
				}
				// Always true, so the WebView never navigates on its own, and each load happens
				// through the loadUrl calls above.
				return true;
			}
		});
		
		// The path goes through HttpSetting.toServerUrl, and serverHost is taken from that result
		// so it matches the host actually loaded.
		if (video_id != -1) {
			String startUrl = com.garlalin.doctor.http.HttpSetting.toServerUrl("http://work.courses.example/communities/properties/" + video_id + "/quality");
			serverHost = Uri.parse(startUrl).getHost();
			orum_content.loadUrl(startUrl, map);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is destroyed after super.onDestroy so that it releases its resources once
		// the activity is gone.
		orum_content.destroy();
	}
	/**
	 * Message codes for the handler. requestCode_open tags the nested ProjectDetailActivity
	 * screens opened from popup links.
	 */
	private final int MSG_DIALOG_HIDE = 0;
	private final int MSG_CLOUDOC = 1;
	private final int MSG_CLOUDOC_POPUP = 2;
	private final int MSG_CLOUDOC_CLOSE = 3;
	private final int MSG_CLOUDOC_PUBLISH = 4;
	private final int requestCode_open = 11;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DIALOG_HIDE:
				orum_content.setVisibility(View.VISIBLE);
				break;
			case MSG_CLOUDOC:
				String original_url = (String) msg.obj;
				if (original_url.contains("cloudoc://cloudoc.cn/video")) {
					// For a link ending in ?id=7&type=edit, the parts are the prefix, "7" and
					// "edit", and all of them go to EducationIntentFactory.
					String[] pptVideo = original_url.split("id=|&type=");
					Intent intent = EducationIntentFactory
							.buildIntent(getCurrentActivity(), pptVideo);
					startActivity(intent);
				}
				break;
			case MSG_CLOUDOC_POPUP:
				String popup_url = (String) msg.obj;
				int index = popup_url.indexOf("target_url=");
				// Everything after target_url= is kept, including any later parameters. The
				// routing branch has already made sure the marker is present.
				String targetUrl = popup_url.substring(index+"target_url=".length(), popup_url.length());
				if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
					Intent intent_course_play = new Intent(PublishCourseActivity.this,
							ProjectDetailActivity.class);
					intent_course_play.putExtra("url", targetUrl);
					startActivityForResult(intent_course_play, requestCode_open);
				}
				break;
			case MSG_CLOUDOC_CLOSE:
				String close_url = (String) msg.obj;
				// A close link with target_url= returns the target to this activity's caller as
				// the targetUrl extra. Otherwise the screen finishes with no result set.
				if (close_url.contains("target_url=")) {
					int close_index = close_url.indexOf("target_url=");
					String close_targetUrl = close_url.substring(close_index+"target_url=".length(), close_url.length());
					Intent intent = new Intent();
					intent.putExtra("targetUrl", close_targetUrl);
				setResult(RESULT_OK, intent);
				finish();
				} else {
					finish();
				}
				break;
			case MSG_CLOUDOC_PUBLISH:
				// The value is everything after forward= and is compared exactly.
				// forward=origin_previous finishes, and forward=origin_project_invite goes through
				// setBackResultIntent. A value with trailing parameters, such as
				// origin_previous&x=1, matches neither and does nothing.
				String[] close_type = ((String) msg.obj).split("forward=");
				if (close_type[1].equals("origin_previous")) {
					finish();
				}else if (close_type[1].equals("origin_project_invite")) {
					setBackResultIntent();
				}
			default:
				break;
			}
		}

	};
	/**
	 * Reads where publishing started from the "education_doamin" preferences, with
	 * patient_education_into as the default. It then opens the screen EducationIntentFactory
	 * builds for that value and finishes this one.
	 */
	private void setBackResultIntent() {
		SharedPreferences educationPrefs = getSharedPreferences("education_doamin", Context.MODE_PRIVATE);
		String publish_ppt_from = educationPrefs.getString("publish_ppt_from", "patient_education_into");
		Intent intent = EducationIntentFactory.buildIntent(getCurrentActivity(),publish_ppt_from);
		startActivity(intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history and a network connection, back runs the page's goBack() script. Offline or
		// on the first page, it falls through and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && orum_content.canGoBack()
				&& SystemUtil.isNetWorkConnected(getCurrentActivity())) {
			orum_content.loadUrl("javascript:goBack()");
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 如果是调节音量，直接返回
			return super.onKeyDown(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {// 如果是菜单键
			return super.onKeyDown(keyCode, event);
		}
		// Any key other than volume and menu ends up here and closes the screen.
		finish();
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from popup screens match. Their targetUrl is routed like a clicked link.
		if (resultCode == RESULT_OK && requestCode == requestCode_open) {
			String targetUrl = data.getStringExtra("targetUrl");
			if (targetUrl != null) {
				loadWebUrl(orum_content,targetUrl);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Routes a URL returned by a nested screen much like shouldOverrideUrlLoading, but acts at
	 * once and opens video screens itself. The forward= close form gets no special branch here, so
	 * such a URL finishes this screen.
	 */
	private void loadWebUrl(WebView view, String url){
		if (null != url) {
			String newUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			if (null != newUrl) {
				try {
					newUrl = URLDecoder.decode(newUrl, "UTF-8");
					if (newUrl.startsWith("cloudoc://cloudoc.cn")) {
						if (newUrl.contains("cloudoc://cloudoc.cn/video")) {
							String[] split = newUrl.split("id=|&type=");
							// Needs both id= and &type= in the URL. "new" opens the template type
							// screen and "edit" opens the template edit list, each with the id
							// parsed as an int. Any other type does nothing.
							if ("new".equals(split[2])) {
								Intent mIntent = new Intent(this,
										PowerpointTemplateTypeActivity.class);
								mIntent.putExtra("video_prj_id", Integer.parseInt(split[1]));
								startActivity(mIntent);
							} else if ("edit".equals(split[2])) {
								Intent mIntent = new Intent(getCurrentActivity(),
										PowerpointTemplateEditListActivity.class);
								mIntent.putExtra("video_prj_id", Integer.parseInt(split[1]));
								startActivity(mIntent);
							}
						}
					}else if (newUrl.startsWith("cloudoc-popup://cloudoc.cn")
							&& newUrl.contains("target_url=")) {
						int index = newUrl.indexOf("target_url=");
						String targetUrl = newUrl.substring(index+"target_url=".length(), newUrl.length());
						if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
							Intent intent_course_play = new Intent(this, ProjectDetailActivity.class);
							intent_course_play.putExtra("url", targetUrl);
							startActivityForResult(intent_course_play, requestCode_open);
						}
					}else if (newUrl.startsWith("cloudoc-close://cloudoc.cn")) {
						// A target found here is passed on to this activity's own caller, so
						// nested close links unwind one screen at a time.
						if (newUrl.contains("target_url=")) {
							int index = newUrl.indexOf("target_url=");
							String targetUrl = newUrl.substring(index+"target_url=".length(), newUrl.length());
							Intent intent = new Intent();
							intent.putExtra("targetUrl", targetUrl);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							finish();
						}
					} else if (serverHost != null
							&& serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
						// When video_id was absent, serverHost is null and this branch is never
						// taken.
						orum_content.loadUrl(url, map);
					} else {
						orum_content.loadUrl(url);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
