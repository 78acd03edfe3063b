/*
 * Customer service screen in which one button opens a confirmation dialog, and confirming places a
 * phone call to a fixed number with ACTION_CALL. ACTION_CALL requires the call-phone permission.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class CustomerServiceActivity extends BaseActivity {

	private Button customer_service_phone;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.customer_service_layout);

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.customer_service_phone);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		initView();
	}

	private void initView() {
		customer_service_phone = (Button) findViewById(R.id.customer_service_phone);
		customer_service_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog();
			}
		});

	}
	
	private void showDialog(){
		// show() runs before setContentView on the window so the custom layout replaces the
		// default dialog content.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();

		window.setContentView(R.layout.dialog_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		TextView content = (TextView) window.findViewById(R.id.content);
		title.setText("拨号确认");
		content.setText("确定客服拨号?");

		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The call is started before the dialog is dismissed.
				call();
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and the input method, and the
		// soft keyboard is then requested as visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	private void call() {
		// ACTION_CALL dials at once, unlike ACTION_DIAL, which only opens the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
		startActivity(intent);

	}

}
