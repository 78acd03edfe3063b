/*
 * Loads one server page into a WebView and sends the signed-in doctor's mobile number and token as
 * request headers on that first load. Links open inside the view, the back key steps through the
 * view's history before leaving, and the view is destroyed with the activity.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat record between one patient ("patient_id" extra) and the doctors, as the server's
 * record page, loaded with the doctor's headers.
 */
public class PatientChatActivity extends BaseActivity {

	private WebView webview;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_patient_chat);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// A missing extra puts patient_id=0 in the query.
		int patient_id = getIntent().getIntExtra("patient_id", 0);
		setTitleText(R.string.chat_record);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView) findViewById(R.id.content);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to a
		// browser.
		webview.setWebViewClient(new WebViewClient());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Doctor-Mobilenum", getUser_name());
		headers.put("X-Doctor-Token", getUser_token());
		// toServerUrl turns the relative record path with its query into a full server address.
		webview.loadUrl(HttpSetting.toServerUrl(ConstHttpProp.chat_record + "?patient_id=" + patient_id), headers);
	}

	@Override
	public void onBackPressed() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			// Destroying the WebView releases it together with any page still running in it.
			webview.destroy();
		}
		super.onDestroy();
	}
}
