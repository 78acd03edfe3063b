/*
 * Hosts a web page in a ProgressWebView and turns special links from that page into app
 * navigation. The start URL comes from the "url" intent extra. Its host is kept so that later
 * links to the same host load with the user's mobile number and token headers, while links to
 * other hosts load without them. The WebView client intercepts every link. Links in the app's
 * custom schemes are posted to a Handler, which opens a video screen, opens a nested copy of this
 * activity for a result, or finishes with a result. onActivityResult feeds a returned target URL
 * back through loadWebUrl.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.fragment.faceserver.EducationIntentFactory;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.ProgressWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Silences deprecation warnings, such as the one for the four-argument onReceivedError overload
 * overridden below.
 */
@SuppressWarnings("deprecation")
public class ProjectDetailActivity extends BaseActivity {

	/**
	 * Request headers carrying the user's mobile number and token, sent only with loads whose host
	 * matches serverHost.
	 */
	private Map<String, String> map;
	private ProgressWebView orum_content;
	/**
	 * Title shown when the page reports a not-found title; if it is null or empty, a fixed default
	 * title is used instead.
	 */
	private String project_name;
	private Intent intent;
	private String url;
	/**
	 * Host of the start URL, set in initView before the first load and compared case-insensitively
	 * with the host of each later link.
	 */
	private String serverHost;

	/**
	 * Request code for nested ProjectDetailActivity screens opened from popup links, matched again
	 * in onActivityResult.
	 */
	private final int requestCode_open = 11;
	
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.doctor_repectence_drildetail);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		intent = getIntent();
		// initView parses and loads this value with no null check, so the extra is expected to be
		// set.
		url = intent.getStringExtra("url");
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		orum_content = (ProgressWebView) findViewById(R.id.orum_content);
		orum_content.setVisibility(View.VISIBLE);
		orum_content.canGoBack();
		WebSettings websettings = orum_content.getSettings();
		websettings.setSupportZoom(false);
		websettings.setJavaScriptCanOpenWindowsAutomatically(false);
		websettings.setSaveFormData(false);
		// JavaScript must stay on because the back key calls the page's own goBack() function.
		websettings.setJavaScriptEnabled(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setDomStorageEnabled(true);
		// The headers are built before the client is installed, so the first load and every
		// intercepted same-host link share the same map.
		map = new HashMap<String, String>();
		map.put("X-Doctor-Mobilenum", getUser_name());
		map.put("X-Doctor-Token", getUser_token());
		orum_content.setVisibility(View.VISIBLE);
		orum_content.setWebViewClient(new WebViewClient() {
			// 重写onReceivedError方法
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any reported load error closes the screen after a short toast, instead of
				// leaving the WebView's error page showing.
				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The method returns true at the end, so the WebView never navigates by itself. A
				// null url is dropped, and every other load goes through the branches below.
				if (null != url) {
					// escape stray '%' signs so that decoding does not fail
					String newUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
					// For example, "50%off" becomes "50%25off" and decodes back to "50%off". A
					// valid escape such as "%20" is left alone and decodes to a space.
					if (null != newUrl) {
						// If decoding fails, the exception is swallowed and the escaped but
						// undecoded string is routed instead.
						try {
							newUrl = URLDecoder.decode(newUrl, "UTF-8");
						} catch (Exception e) {
						}
						// Custom-scheme links go to the handler, so the activity start or finish
						// runs as a separate message after this callback returns.
						if (newUrl.startsWith("cloudoc://cloudoc.cn")) {
							Message msg = new Message();
							msg.what = MSG_CLOUDOC;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						}else if (newUrl.startsWith("cloudoc-popup://cloudoc.cn")
								&& newUrl.contains("target_url=")) {
							// The target_url= check above guarantees that the handler finds the
							// marker in the string.
							Message msg = new Message();
							msg.what = MSG_CLOUDOC_POPUP;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						}else if (newUrl.startsWith("cloudoc-close://cloudoc.cn")) {
							Message msg = new Message();
							msg.what = MSG_CLOUDOC_CLOSE;
							msg.obj = newUrl;
							handler.sendMessage(msg);
						} else if (serverHost != null
								&& serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
							// The host comes from the raw url, not the decoded one. Same-host
							// links get the auth headers and all others load plain.
							orum_content.loadUrl(url, map);
						} else {
							orum_content.loadUrl(url);
						}
					}
				}
				return true;
			}
		});
		orum_content.setOnReceiveTitle(new ProgressWebView.OnReceiveTitle() {
			@Override
			public void getTitle(WebView view, String title) {
				String new_title = title;
				// A null title goes to setTitleText unchanged. Only titles containing one of the
				// not-found phrases are replaced.
				if (new_title != null) {
					if (new_title.contains("找不到网页")
							|| new_title.contains("找不到")
							|| new_title
									.contains("The page you were looking for doesn't exist")
					) {
						if (project_name != null && !project_name.equals("")) {
							new_title = project_name;
						} else {
							new_title = "我的项目";
						}
					}
				}
				setTitleText(new_title);
			}
		});
		// serverHost must be set before the first load so that links followed from the start page
		// are matched against it.
		serverHost = Uri.parse(url).getHost();
		orum_content.loadUrl(url,map);
		
		orum_content.requestFocus();
		orum_content.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history and a network connection, back is handed to the page's goBack() script
		// rather than WebView.goBack. Offline or on the first page, back falls through to
		// finish().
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
		// Any other key, including back without history, closes the screen and is reported as
		// consumed.
		finish();
		return true;
	}

	/**
	 * super is not called, so nothing, not even view state, is written into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	/**
	 * Routes a URL returned by a nested screen the way shouldOverrideUrlLoading does, but acts at
	 * once instead of posting to the handler, and opens video screens directly. A close link with
	 * target_url= passes the target up to this activity's own caller, so a chain of nested screens
	 * unwinds until one reaches an ordinary URL and loads it.
	 */
	private void loadWebUrl(WebView view, String url){
		if (null != url) {
			String newUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			if (null != newUrl) {
				try {
					newUrl = URLDecoder.decode(newUrl, "UTF-8");
					if (newUrl.startsWith("cloudoc://cloudoc.cn")) {
						if (newUrl.contains("cloudoc://cloudoc.cn/video")) {
							// Expects both id= and &type= in the URL. For a video link ending in
							// ?id=42&type=new, the parts are the prefix, "42" and "new", which
							// gives project id 42 for the template type screen. A type other than
							// new or edit does nothing.
							String[] split = newUrl.split("id=|&type=");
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
						// Everything after the first target_url= is kept, so a link ending in
						// target_url=X&y=1 yields X&y=1.
						String targetUrl = newUrl.substring(index+"target_url=".length(), newUrl.length());
						if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
							Intent intent_course_play = new Intent(this, ProjectDetailActivity.class);
							intent_course_play.putExtra("url", targetUrl);
							startActivityForResult(intent_course_play, requestCode_open);
						}
					}else if (newUrl.startsWith("cloudoc-close://cloudoc.cn")) {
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK with this code comes from a nested screen's close link, and both places in
		// this class that set RESULT_OK attach the targetUrl extra.
		if (resultCode == RESULT_OK && requestCode == requestCode_open) {
			String targetUrl = data.getStringExtra("targetUrl");
			if (targetUrl != null) {
				loadWebUrl(orum_content,targetUrl);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private final int MSG_CLOUDOC = 1;
	private final int MSG_CLOUDOC_POPUP = 2;
	private final int MSG_CLOUDOC_CLOSE = 3;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so messages run
	 * on the main looper, where activities are started and finished.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CLOUDOC:
				String original_url = (String) msg.obj;
				// Links in the plain scheme that are not video links are ignored. The split parts
				// go to EducationIntentFactory unchanged.
				if (original_url.contains("cloudoc://cloudoc.cn/video")) {
					String[] pptVideo = original_url.split("id=|&type=");
					Intent intent = EducationIntentFactory
							.buildIntent(getCurrentActivity(), pptVideo);
					startActivity(intent);
				}
				break;
			case MSG_CLOUDOC_POPUP:
				String popup_url = (String) msg.obj;
				int index = popup_url.indexOf("target_url=");
				String targetUrl = popup_url.substring(index+"target_url=".length(), popup_url.length());
				if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
					Intent intent_course_play = new Intent(ProjectDetailActivity.this, ProjectDetailActivity.class);
					intent_course_play.putExtra("url", targetUrl);
					startActivityForResult(intent_course_play, requestCode_open);
				}
				break;
			case MSG_CLOUDOC_CLOSE:
				String close_url = (String) msg.obj;
				// With a target, the target is returned to the caller as the targetUrl extra
				// before finishing. Without one, the screen finishes with no result set.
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
			default:
				break;
			}
		}

	};

}
