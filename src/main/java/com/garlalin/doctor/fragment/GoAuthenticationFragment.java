/*
 * Shows a guide screen for real-name authentication inside FrameActivity with its title bar
 * hidden: an underlined link opens CloudMessagingActivity and a button opens
 * RealNameAuthenticationActivity, each started for a result under its own request code.
 */
package com.garlalin.doctor.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CloudMessagingActivity;
import com.garlalin.doctor.activity.RealNameAuthenticationActivity;

/**
 * 实名认证引导界面
 * 
 */
public class GoAuthenticationFragment extends BaseFragment {

	private TextView look_code;
	private Button goto_real_name_authentication;
	/**
	 * Request code for CloudMessagingActivity; it differs from the one below so the two results
	 * can be told apart.
	 */
	private final int cloudMsgRequestCode = 1;
	private final int realNameAuthenticationRequestCode = 2;
	private RelativeLayout title;

	public GoAuthenticationFragment() {
	}

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		View currentView = inflater.inflate(R.layout.go_authentication_layout, container, false);
		// The host must be a FrameActivity, or this cast throws ClassCastException.
		setCurrentActivity((FrameActivity) getActivity());
		return currentView;
	}

	@Override
	protected void init(View currentView, Bundle savedInstanceState) {
		initView(currentView);
	}

	private void initView(View currentView) {
		title = (RelativeLayout) currentView.findViewById(R.id.title);
		// The layout's own title bar is hidden on this screen.
		title.setVisibility(View.GONE);
		look_code = (TextView) currentView.findViewById(R.id.look_code);
		// Underlining with anti-aliasing makes the text read as a link; setFlags replaces the
		// paint's existing flags rather than adding to them.
		look_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		look_code.getPaint().setAntiAlias(true);
		look_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), CloudMessagingActivity.class);
				startActivityForResult(intent, cloudMsgRequestCode);
			}
		});
		goto_real_name_authentication = (Button) currentView.findViewById(R.id.goto_real_name_authentication);
		goto_real_name_authentication.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), RealNameAuthenticationActivity.class);
				startActivityForResult(intent, realNameAuthenticationRequestCode);
			}
		});
	}
}
