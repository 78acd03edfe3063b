package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin progress bar along its top edge. The default WebChromeClient drives the bar
 * (hidden at 100) and passes page titles to OnReceiveTitle; a WebChromeClient set by the caller
 * replaces it, and then drives the bar itself through getProgressbar().
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

	public interface OnReceiveTitle {
		void getTitle(WebView view, String title);
	}

	private ProgressBar progressbar;
	private OnReceiveTitle onReceiveTitle;

	public ProgressWebView(Context context) {
		super(context);
		init(context);
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		int height = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, height, 0, 0));
		addView(progressbar);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() != View.VISIBLE) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (onReceiveTitle != null) {
					onReceiveTitle.getTitle(view, title);
				}
			}
		});
	}

	public ProgressBar getProgressbar() {
		return progressbar;
	}

	public void setOnReceiveTitle(OnReceiveTitle onReceiveTitle) {
		this.onReceiveTitle = onReceiveTitle;
	}

	/**
	 * JavaScript and DOM storage on, pages fitted to the view's width, and images held back until
	 * the page has loaded (the caller turns them on in onPageFinished).
	 */
	public void initSettings() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setLoadsImagesAutomatically(false);
	}
}
