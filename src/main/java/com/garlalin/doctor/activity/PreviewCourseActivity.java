/*
 * Shows an article's preview page in a web view and sends the signed-in doctor's mobile number and
 * token as request headers. Leaving, by the title-bar button or the back key, goes through
 * resultRefresh. It finishes without a result unless an edit was reported, and in that case it
 * returns RESULT_OK with refresh_flag set to true. A result for request code 1 that reports a
 * delete returns that refresh result at once.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

public class PreviewCourseActivity extends BaseActivity {

    private ProgressWebView orum_content;
    private final int MSG_DIALOG_HIDE = 0;
    private ArticleInfo info;
    /**
     * Set only when a request-code-1 result reports an edit; it decides whether leaving returns a
     * refresh result.
     */
    private boolean refresh_flag;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.preview_course_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        refresh_flag = false;
        setTitleText(R.string.article_details);
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                resultRefresh();
            }
        });
        // initData must run first, because initView loads the URL from info.
        initData();
        initView();
    }

    private void initData() {
        info = (ArticleInfo) getIntent().getParcelableExtra("article_info");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero acts on the first key-down only, so holding the key does not run
        // resultRefresh again and again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            resultRefresh();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void resultRefresh() {
        if (refresh_flag) {
            setBackResultIntent();
        } else {
            PreviewCourseActivity.this.finish();
        }
    }

    private void initView() {
        orum_content = (ProgressWebView) findViewById(R.id.orum_content);
        orum_content.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        orum_content.setLayoutParams(layoutParams);
        orum_content.canGoBack();
        orum_content.getSettings().setSupportZoom(false);
        orum_content.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        WebSettings websettings = orum_content.getSettings();

        websettings.setSaveFormData(false);
        websettings.setJavaScriptEnabled(true);
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);

        websettings.setDomStorageEnabled(true);
        orum_content.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Page completion posts to the handler, which shows the web view on the main
                // thread.
                handler.sendEmptyMessage(MSG_DIALOG_HIDE);
            }
        });
        // With no article extra nothing is loaded and the web view stays blank. The two headers
        // are sent with this load request.
        if (info != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("X-Doctor-Mobilenum", getUser_name());
            map.put("X-Doctor-Token", getUser_token());
            orum_content.loadUrl(info.getPreview_url(),map);
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DIALOG_HIDE:
                    orum_content.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed after the base teardown to release its resources.
        orum_content.destroy();
    }

    private void setBackResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("refresh_flag", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // A delete flag finishes at once with the refresh result; an edit flag only
                    // sets refresh_flag, so the result is returned when the user leaves.
                    String delete_flag = data.getStringExtra("delete_article_flag");
                    if (!StringUtils.isEmpty(delete_flag) && "delete".equals(delete_flag)) {
                        setBackResultIntent();
                    }
                    String edit_flag = data.getStringExtra("edit_article_flag");
                    if (!StringUtils.isEmpty(edit_flag) && "edit".equals(edit_flag)) {
                        refresh_flag = true;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
