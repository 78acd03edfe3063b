/*
 * Shows a web page in a ProgressWebView with a progress bar, sending the user's mobile number and
 * token as headers on each load call that passes the header map; the URL is either a given URL, an
 * article's URL or a per-video quality page. Navigations to a small set of custom schemes are
 * caught in the WebViewClient, decoded, and posted to the handler, which opens native screens,
 * opens child instances of this activity, sets up a share button or closes the page. A child
 * instance can return a target URL through onActivityResult, and loadWebUrl then runs a similar
 * scheme dispatch in the parent. When the page asks for a file, SelectPicActivity is started, and
 * the chosen image, compressed where possible, is handed back to the pending WebView callback.
 * Leaving the page either just finishes or, after an edit or deletion, reports a refresh result or
 * starts a screen from EducationIntentFactory.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.ShareActivity;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.ShareMessage;
import com.garlalin.doctor.fragment.faceserver.EducationIntentFactory;
import com.garlalin.doctor.tool.DoubleClickUtil;
import com.garlalin.doctor.tool.FileUtils;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.ProgressWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用Webview展示界面
 */
public class SimpleWebView extends BaseActivity {

    /**
     * Request code for ShareActivity when an editable article is shared; its result may carry the
     * delete or edit flags read in onActivityResult.
     */
    private final static int DELETE_ARTICLE_FLAG = 1;

    private ProgressWebView webview;
    private RelativeLayout no_network_refresh;
    private String url;
    private String web_title;
    private boolean showTitle;
    /**
     * When true, back leaves the activity at once instead of first walking back through the
     * WebView history.
     */
    private boolean finish;
    /**
     * Read from shared preferences, not the intent; together with a non-null article_info it
     * chooses the "more" button over the plain share button.
     */
    private boolean isEdit;
    /**
     * -1 means no video; any other value switches the start page to that video's quality page and
     * makes setBackResultIntent start another screen instead of returning a result.
     */
    private int video_id;
    private ArticleInfo article_info;
    private View title;
    /**
     * Pending callback for the single-URI openFileChooser path; it is non-null only while
     * SelectPicActivity is open for it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for onShowFileChooser, answered once in onActivityResult and then cleared.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * The handler message codes below share a namespace with each other only; the request codes
     * further down are separate, so equal numbers do not clash.
     */
    private final int MSG_DIALOG_HIDE = 0;
    private final int MSG_CLOUDOC = 1;
    private final int MSG_CLOUDOC_POPUP = 2;
    private final int MSG_CLOUDOC_CLOSE = 3;
    private final int MSG_CLOUDOC_PUBLISH = 4;
    private final int MSG_CLOUDOC_SHARE = 5;
    /**
     * Request code for child SimpleWebView instances; their result may hold a "targetUrl" that
     * this page loads through loadWebUrl.
     */
    private final int requestCode_open = 11;
    private final int PIC_CHOOSER_REQUESTCODE = 0;
    /**
     * Headers built in initView and reused by loadWebUrl for plain URLs.
     */
    private Map<String, String> map;
    /**
     * Set only when ShareActivity returns the "edit" flag; it makes leaving the page report a
     * refresh instead of just finishing.
     */
    private boolean refresh_flag = false;

    @Override
    protected void setCurrentContentView() {
        //删除选图临时存储目录
        FileUtils.deleteDir("/garlalin/image/temp/");
        setContentView(R.layout.html_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // initData must run first, because the title and the first page load read the fields it
        // fills.
        initData();
        initTitleView();
        initView();
    }

    /**
     * 初始化Title
     */
    private void initTitleView() {
        title = findViewById(R.id.title);

        // With no fixed title, the title is set later from the page (see onReceiveTitle and
        // onPageFinished).
        if (!StringUtils.isEmpty(web_title)) {
            setTitleText(web_title);
        }

        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same rule as the hardware back key in onKeyDown: go back in history unless
                // finish mode is on or there is no history.
                if ((!finish) && webview.canGoBack()) {
                    webview.goBack();
                } else {
                    resultRefresh();
                }
            }
        });

        if (showTitle) {
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
    }


    private void initData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        web_title = intent.getStringExtra("title");
        // The title bar is shown by default; callers pass false to hide it.
        showTitle = intent.getBooleanExtra("show_title", true);
        finish = intent.getBooleanExtra("finish", false);
        // The preferences file name is used exactly as written; setBackResultIntent reads the same
        // file.
        isEdit = getSharedPreferences("education_doamin", Context.MODE_PRIVATE).getBoolean("article_edit", false);
        article_info = intent.getParcelableExtra("article_info");
        video_id = getIntent().getIntExtra("video_id", -1);

        // An article overrides any "url" and "title" extras with its own URL and title.
        if (article_info != null) {
            url = article_info.getRed_url();
            web_title = article_info.getTitle();
        }

    }

    /**
     * 返回时按需通知上一界面刷新
     */
    private void resultRefresh() {
        // Only a return from editing an article (refresh_flag) reports back; otherwise the
        // activity just closes.
        if (refresh_flag) {//编辑返回
            setBackResultIntent();
        } else {
            finish();
        }
    }

    /**
     * 返回结果信息
     */
    private void setBackResultIntent() {
        // Without a video the caller gets RESULT_OK with refresh_flag; with a video, a screen
        // chosen by the stored "publish_ppt_from" value is started instead. Both paths then finish
        // this activity.
        if (video_id == -1) {
            Intent intent = new Intent();

            intent.putExtra("refresh_flag", true);

            setResult(RESULT_OK, intent);
        } else {
            String publish_ppt_from = getSharedPreferences("education_doamin", Context.MODE_PRIVATE).getString("publish_ppt_from",
                    "patient_education_into");

            startActivity(EducationIntentFactory.buildIntent(getCurrentActivity(), publish_ppt_from));
        }
        finish();

    }

    /**
     * 初始化View
     */
    private void initView() {
        webview = (ProgressWebView) findViewById(R.id.orum_content);

        // Settings are applied before any client is set or any URL is loaded.
        webview.initSettings();

        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);

        webview.setOnReceiveTitle(new ProgressWebView.OnReceiveTitle() {

            @Override
            public void getTitle(WebView view, String title) {
                // A fixed title from the intent or article always wins over the page's own title.
                if (StringUtils.isEmpty(web_title)) {
                    setTitleText(title);
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Any SSL error cancels the load, so the page stays unloaded rather than loading
                // over the failed connection.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Posted instead of done inline, so the handler shows the WebView on its next
                // message turn.
                handler.sendEmptyMessage(MSG_DIALOG_HIDE);

                // Turns image loading back on once the page is finished if the settings had it
                // off.
                if (!webview.getSettings().getLoadsImagesAutomatically()) {
                    webview.getSettings().setLoadsImagesAutomatically(true);
                }

                String titleString = view.getTitle();
                if (!StringUtils.isEmpty(web_title)) {
                    setTitleText(web_title);
                } else if (!StringUtils.isEmpty(titleString) &&
                        !titleString.startsWith("http")) {
                    setTitleText(titleString);
                } else {
                    setTitleText("");
                }

                // Hides any share button left from the previous page; the share-scheme message can
                // add a new one for this page.
                right_btn.setVisibility(View.GONE);

                //webview调用页面的js方法share
                webview.loadUrl("javascript:share()");

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != url) {
                    // Escapes every % not followed by two hex digits so URLDecoder does not reject
                    // it: "a%zz%41" becomes "a%25zz%41", which decodes to "a%zzA". A decoding
                    // failure is ignored and the escaped string is used as it is.
                    String destinationUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");

                    if (null != destinationUrl) {

                        try {
                            destinationUrl = URLDecoder.decode(destinationUrl, "UTF-8");
                        } catch (Exception e) {
                        }

                        // Each custom scheme is handled in native code and returns true so the
                        // WebView does not try to load it; anything else returns false and the
                        // WebView loads it itself, without the extra headers in map.
                        if (destinationUrl.startsWith("cloudoc://cloudoc.cn")) {
                            Message m = new Message();
                            m.what = MSG_CLOUDOC;
                            m.obj = destinationUrl;
                            handler.sendMessage(m);

                            return true;
                        } else if (destinationUrl.startsWith("cloudoc-popup://cloudoc.cn") && destinationUrl.contains("target_url=")) {
                            Message m = new Message();
                            m.what = MSG_CLOUDOC_POPUP;
                            m.obj = destinationUrl;
                            handler.sendMessage(m);

                            return true;
                        } else if (destinationUrl.startsWith("cloudoc-close://cloudoc.cn") && destinationUrl.contains("forward=")) {
                            Message m = new Message();
                            m.what = MSG_CLOUDOC_PUBLISH;
                            m.obj = destinationUrl;
                            handler.sendMessage(m);
                            return true;
                        } else if (destinationUrl.startsWith("cloudoc-close://cloudoc.cn")) {
                            Message m = new Message();
                            m.what = MSG_CLOUDOC_CLOSE;
                            m.obj = destinationUrl;
                            handler.sendMessage(m);
                            return true;
                        } else if (destinationUrl.startsWith("cloudoc-native-popup") && destinationUrl.contains("target_url=")) {
                            Message m = new Message();
                            m.what = MSG_CLOUDOC_POPUP;
                            m.obj = destinationUrl;
                            // arg1 = 1 marks a native popup, which the handler uses to ask the
                            // child page for a visible title.
                            m.arg1 = 1;
                            handler.sendMessage(m);

                            return true;
                        } else if (destinationUrl.startsWith("cloudoc-share://cloudoc.cn")) {
                            Message message = new Message();
                            message.what = MSG_CLOUDOC_SHARE;
                            // The share data is parsed here, on the WebView callback, and the
                            // handler receives a ready ShareMessage.
                            message.obj = makeShare(destinationUrl);
                            handler.sendMessage(message);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value makes it visible again and sets its
                // progress, so a new load after a finished one brings the bar back.
                if (newProgress == 100) {
                    webview.getProgressbar().setVisibility(View.INVISIBLE);
                } else {
                    if (webview.getProgressbar().getVisibility() == View.INVISIBLE) {
                        webview.getProgressbar().setVisibility(View.VISIBLE);
                    }

                    webview.getProgressbar().setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // Single-URI file chooser path; a new request is ignored while an earlier one is still
            // pending, so only one SelectPicActivity is open for this callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                if (mUploadMessage == null) {
                    mUploadMessage = uploadMsg;
                    Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                    startActivityForResult(intent, PIC_CHOOSER_REQUESTCODE);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                this.openFileChooser(uploadMsg, acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Any earlier pending request is answered with null before the new callback is
                // stored, so each callback gets exactly one answer.
                if (mUploadMessages != null) {
                    mUploadMessages.onReceiveValue(null);
                    mUploadMessages = null;
                }
                mUploadMessages = filePathCallback;
                Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                startActivityForResult(intent, PIC_CHOOSER_REQUESTCODE);
                // Returning true tells the WebView this activity will answer the callback itself.
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onPermissionRequest(PermissionRequest request) {

                super.onPermissionRequest(request);

            }
        });

        // These headers go only with the loadUrl calls that pass map (the first load and plain
        // URLs in loadWebUrl).
        map = new HashMap<String, String>();
        map.put("X-Doctor-Mobilenum", getUser_name());
        map.put("X-Doctor-Token", getUser_token());

        // A video id takes priority over any url or article URL from initData.
        if (video_id != -1) {
            webview.loadUrl(com.garlalin.doctor.http.HttpSetting.toServerUrl("https://work.cloudoc.example/communities/properties/" + video_id + "/quality"), map);
        } else {
            webview.loadUrl(com.garlalin.doctor.http.HttpSetting.toServerUrl(url), map);
        }

        no_network_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The WebView or the no-network view is shown depending on connectivity, and the
                // page is reloaded either way, so a tap while offline still retries.
                if (SystemUtil.isNetWorkConnected(getCurrentActivity())) {

                    webview.setVisibility(View.VISIBLE);

                    no_network_refresh.setVisibility(View.GONE);
                } else {

                    webview.setVisibility(View.GONE);

                    no_network_refresh.setVisibility(View.VISIBLE);
                }

                webview.reload();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webview != null) {
            webview.destroy();
        }
        // Drops messages posted by WebView callbacks that have not run yet, so the handler does
        // not touch the destroyed WebView or start screens after the activity is gone.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is paused and resumed together with the activity.
        if (webview != null)
            webview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null)
            webview.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((!finish) && webview.canGoBack()) {
                webview.goBack();
            } else if (event.getRepeatCount() == 0) {
                resultRefresh();
            }
            // Back is always consumed here, even when nothing is done because it is a repeat
            // event.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Volume and menu keys keep their default handling; any other key closes the activity
            // without a refresh result.
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    /**
     * Created while the activity object is built, so it runs on that thread's looper; the WebView
     * callbacks post here and the real work happens on a later message turn.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_DIALOG_HIDE:
                    webview.setVisibility(View.VISIBLE);
                    break;

                case MSG_CLOUDOC:

                    String original_url = (String) msg.obj;
                    if (original_url.contains("cloudoc://cloudoc.cn/video")) {
                        String[] pptVideo = original_url.split("id=|&type=");

                        Intent intent = EducationIntentFactory.buildIntent(getCurrentActivity(), pptVideo);
                        if (intent != null) {
                            startActivity(intent);
                        }

                    }

                    break;
                case MSG_CLOUDOC_POPUP:
                    String popup_url = (String) msg.obj;

                    if (popup_url.contains("target_url=patient_detail")) {
                        // The patient id must be the last thing in the URL, because everything
                        // after "patient_detail&id=" is parsed as one integer; for example
                        // "...target_url=patient_detail&id=42" gives 42.
                        String[] popup_url_sub = popup_url.split("patient_detail&id=");
                        Intent intent = new Intent(getCurrentActivity(), PatientDetailActivity.class);
                        intent.putExtra("patient_id", Integer.parseInt(popup_url_sub[1]));
                        startActivity(intent);
                    } else if (popup_url.contains("target_url=illness_discourse")) {
                        // Same rule here: everything after "patient_id=" must be a plain integer.
                        String[] popup_url_sub = popup_url.split("patient_id=");
                        Intent intent = new Intent(getCurrentActivity(), ConsultationDiscussionActivity.class);
                        intent.putExtra("patient_id", Integer.parseInt(popup_url_sub[1]));
                        intent.putExtra("show_discussion", true);
                        startActivity(intent);
                    } else {
                        int i = popup_url.indexOf("target_url=");
                        String targetPopupUrl = popup_url.substring(i + 11);

                        if (targetPopupUrl != null && (targetPopupUrl.contains("http://") || targetPopupUrl.contains("https://"))) {
                            Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                            intent.putExtra("url", targetPopupUrl);
                            if (msg.arg1 == 1) {
                                intent.putExtra("show_title", true);
                            }
                            // Started for a result so a closing child can send back a target URL,
                            // which is then handled by loadWebUrl.
                            startActivityForResult(intent, requestCode_open);
                        }
                    }

                    break;

                case MSG_CLOUDOC_CLOSE:
                    String close_url = (String) msg.obj;
                    // With a target, the URL after "target_url=" is returned as "targetUrl" to the
                    // page that opened this one; without one, the activity just closes and no
                    // result is set here.
                    if (close_url.contains("target_url=")) {
                        int c = close_url.indexOf("target_url=");
                        String targetCloseUrl = close_url.substring(c + 11);
                        Intent intent = new Intent();
                        intent.putExtra("targetUrl", targetCloseUrl);
                        setResult(RESULT_OK, intent);
                        SimpleWebView.this.finish();
                    } else {
                        SimpleWebView.this.finish();
                    }
                    break;

                case MSG_CLOUDOC_PUBLISH:
                    // Everything after "forward=" is compared as a whole, so a trailing parameter
                    // makes neither value match and nothing happens.
                    String[] close_type = ((String) msg.obj).split("forward=");
                    if (close_type[1].equals("origin_previous")) {
                        finish();
                    } else if (close_type[1].equals("origin_project_invite")) {
                        setBackResultIntent();
                    }
                    break;

                case MSG_CLOUDOC_SHARE:
                    final ShareMessage info = (ShareMessage) msg.obj;
                    if (info != null) {

                        // Editable articles get the "more" button and a request for a result, so
                        // ShareActivity can report a delete or an edit; other pages get a plain
                        // share button with no result.
                        if (article_info != null && isEdit) {
                            setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // DoubleClickUtil guards against a fast second tap opening
                                    // ShareActivity twice.
                                    if (!DoubleClickUtil.isDoubleClick()) {
                                        Intent intent = new Intent(getCurrentActivity(), ShareActivity.class);
                                        intent.putExtra("article_info", article_info);
                                        intent.putExtra("SHARE_MSG", info);
                                        startActivityForResult(intent, DELETE_ARTICLE_FLAG);
                                    }
                                }
                            });
                        } else {
                            setImageTitleBtnRight(R.drawable.share_icon, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!DoubleClickUtil.isDoubleClick()) {
                                        Intent intent = new Intent(getCurrentActivity(), ShareActivity.class);
                                        intent.putExtra("SHARE_MSG", info);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }

                    } else {
                        Toast.makeText(
                                getCurrentActivity(),
                                "分享信息获取失败", Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK only answers a pending file chooser with null, so the
        // page is not left waiting.
        if (resultCode == RESULT_OK) {
            if (DELETE_ARTICLE_FLAG == requestCode) { //分享页面返回
                String delete_article_flag = data.getStringExtra("delete_article_flag");
                if (!StringUtils.isEmpty(delete_article_flag)) {
                    // A delete reports back and finishes at once; an edit only sets refresh_flag,
                    // so the refresh is reported later when the user leaves.
                    if ("delete".equals(delete_article_flag)) {
                        setBackResultIntent();
                    }
                }
                String edit_article_flag = data.getStringExtra("edit_article_flag");
                if (!StringUtils.isEmpty(edit_article_flag)) {
                    if ("edit".equals(edit_article_flag)) {
                        refresh_flag = true;
                    }
                }
            } else if (requestCode_open == requestCode) {
                String targetUrl = data.getStringExtra("targetUrl");
                if (targetUrl != null) {
                    // The target returned by a closing child is dispatched like a navigation:
                    // custom schemes act natively and plain URLs load here with the headers.
                    loadWebUrl(webview, targetUrl);
                }
            } else if (requestCode == PIC_CHOOSER_REQUESTCODE) {
                Uri uri = null;
                String picPath = data.getStringExtra("photo_path");
                if (picPath != null) {
                    // The compressed copy is used when compressBitmap returns a path; otherwise
                    // the original file is used. With no "photo_path" the callback gets null.
                    String cp = ImageUtil.compressBitmap(picPath);
                    if (cp != null) {
                        uri = Uri.fromFile(new File(cp));
                    } else {
                        uri = Uri.fromFile(new File(picPath));
                    }
                }
                // Only one callback is answered and then cleared; the array form from
                // onShowFileChooser is checked first.
                if (mUploadMessages != null) {
                    if (uri != null) {
                        mUploadMessages.onReceiveValue(new Uri[]{uri});
                        mUploadMessages = null;
                    } else {
                        mUploadMessages.onReceiveValue(null);
                        mUploadMessages = null;
                    }
                } else if (mUploadMessage != null) {
                    if (uri != null) {
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage = null;
                    } else {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                }
            }
        } else {
            // Here the single-URI callback is checked first, the opposite order to the success
            // branch above.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            } else if (mUploadMessages != null) {
                mUploadMessages.onReceiveValue(null);
                mUploadMessages = null;
            }
        }
        // The base class is called after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param view
     * @param url  webview加载url
     */
    private void loadWebUrl(WebView view, String url) {
        if (null != url) {
            //转义未编码的%，避免解码失败
            String destinationUrl = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            if (null != destinationUrl) {
                try {
                    String decodeUrl =
                            URLDecoder.decode(destinationUrl, "UTF-8");
                    // Same decoding and scheme order as shouldOverrideUrlLoading, but acted on
                    // directly instead of through the handler.
                    if (decodeUrl.startsWith("cloudoc://cloudoc.cn")) {
                        if (decodeUrl.contains("cloudoc://cloudoc.cn/video")) {
                            // Index 1 is the project id and index 2 the type, as in
                            // "…?id=12&type=edit"; a type other than "new" or "edit" opens
                            // nothing.
                            String[] pptVideo = decodeUrl.split("id=|&type=");
                            if ("new".equals(pptVideo[2])) {
                                Intent intent = new Intent(getCurrentActivity(), PowerpointTemplateTypeActivity.class);
                                intent.putExtra("video_prj_id", Integer.parseInt(pptVideo[1]));
                                startActivity(intent);
                            } else if ("edit".equals(pptVideo[2])) {
                                Intent intent = new Intent(getCurrentActivity(), PowerpointTemplateEditListActivity.class);
                                intent.putExtra("video_prj_id", Integer.parseInt(pptVideo[1]));
                                startActivity(intent);
                            }

                        }
                    } else if (decodeUrl.startsWith("cloudoc-popup://cloudoc.cn") && decodeUrl.contains("target_url=")) {
                        int i = decodeUrl.indexOf("target_url=");
                        String targetUrl = decodeUrl.substring(i + 11);

                        if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
                            Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                            intent.putExtra("url", targetUrl);
                            startActivityForResult(intent, requestCode_open);
                        }
                    } else if (decodeUrl.startsWith("cloudoc-native-popup") && decodeUrl.contains("target_url=")) {
                        int i = decodeUrl.indexOf("target_url=");
                        String targetUrl = decodeUrl.substring(i + 11);

                        if (targetUrl != null && (targetUrl.contains("http://") || targetUrl.contains("https://"))) {
                            Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                            intent.putExtra("url", targetUrl);
                            intent.putExtra("show_title", true);
                            startActivityForResult(intent, requestCode_open);
                        }
                    } else if (decodeUrl.startsWith("cloudoc-close://cloudoc.cn")) {
                        if (decodeUrl.contains("target_url=")) {
                            int i = decodeUrl.indexOf("target_url=");
                            String targetUrl = decodeUrl.substring(i + 11);
                            Intent intent = new Intent();
                            intent.putExtra("targetUrl", targetUrl);
                            setResult(RESULT_OK, intent);
                            SimpleWebView.this.finish();
                        } else {
                            finish();
                        }
                    } else {
                        // Plain URLs are loaded as received, not the decoded form, together with
                        // the auth headers.
                        webview.loadUrl(url, map);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Only an unsupported charset is caught here, unlike the catch-all in
                    // shouldOverrideUrlLoading.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 分享信息解析
     *
     * @param url
     * @return
     */
    private ShareMessage makeShare(String url) {
        ShareMessage info = new ShareMessage();
        // With no "?", index is -1 and the whole URL is split on "&"; the length check asks for at
        // least two characters after "?".
        int index = url.indexOf("?");
        if (url.length() > index + 2) {
            String[] subs = url.substring(index + 1).split("&");
            for (int i = 0; i < subs.length; i++) {
                // Checks run in the order title, desc, link, imgUrl, and each part sets at most
                // one field; a later part with the same key overwrites an earlier one.
                if (subs[i].contains("title=")) {
                    int j = subs[i].indexOf("title=");
                    if (subs[i].length() > j) {
                        info.setTitle(subs[i].substring(j + "title=".length()));
                    } else {
                        info.setTitle("");
                    }
                } else if (subs[i].contains("desc=")) {
                    int j = subs[i].indexOf("desc=");
                    if (subs[i].length() > j) {
                        info.setDesc(subs[i].substring(j + "desc=".length()));
                    } else {
                        info.setDesc("");
                    }
                } else if (subs[i].contains("link=")) {
                    int j = subs[i].indexOf("link=");
                    if (subs[i].length() > j) {
                        info.setLink(subs[i].substring(j + "link=".length()));
                    } else {
                        info.setLink("");
                    }
                } else if (subs[i].contains("imgUrl=")) {
                    int j = subs[i].indexOf("imgUrl=");
                    if (subs[i].length() > j) {
                        info.setImg_url(subs[i].substring(j + "imgUrl=".length()));
                    } else {
                        info.setImg_url("");
                    }
                }
            }
        }
        // A ShareMessage is returned even when no field was found; in that case every field keeps
        // its default value.
        return info;
    }

}
