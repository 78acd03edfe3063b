/*
 * Shows the settings page. Rows open the change-password, customer-service and about screens, and
 * a switch-account row asks for confirmation before calling go_to_login(). A switch is bound to
 * the "notify_on_new_msg" preference: it is set from the stored value when the page opens, and
 * each flip writes the new value immediately, with no separate save step.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.view.MySlipSwitch;

public class SettingActivity extends BaseActivity {

	private RelativeLayout change_password;
	private RelativeLayout customer_service_phone;//客服电话
	private RelativeLayout about_layout;//关于我们
	private RelativeLayout switch_account;//切换账号
	private MySlipSwitch togglebtn;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.setting_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.setting);
		// Back only closes the page; nothing needs saving because the switch writes on every
		// change.
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}
	private void initView(){
		change_password = (RelativeLayout)findViewById(R.id.change_password);
		about_layout = (RelativeLayout)findViewById(R.id.about_layout);
		switch_account = (RelativeLayout)findViewById(R.id.switch_account);
		togglebtn = (MySlipSwitch) findViewById(R.id.togglebtn);
		customer_service_phone = (RelativeLayout)findViewById(R.id.customer_service_phone);

		// A value never stored reads as false, so notifications start off on first use.
		if(getBooleanFromPreference("notify_on_new_msg",false)){
			togglebtn.updateSwitchState(true);
		}else{
			togglebtn.updateSwitchState(false);
		}
		change_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),ChangePasswordActivity.class);
				startActivity(intent);
			}
		});
		customer_service_phone.setOnClickListener(new View.OnClickListener() {//客服电话
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),CustomerServiceActivity.class);
				startActivity(intent);
			}
		});

		about_layout.setOnClickListener(new View.OnClickListener() {//关于我们
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),AboutActivity.class);
				startActivity(intent);
			}
		});
		switch_account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		//开关监听
		togglebtn.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			// Stores exactly the new state, so the preference follows the switch after each flip.
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					putBooleanToPreference("notify_on_new_msg",true);
				}else{
					putBooleanToPreference("notify_on_new_msg",false);
				}
			}
		});
	}
	/**
	 * Confirmation dialog built on the shared dialog_layout; its layout is set on the window after
	 * show(), replacing the default alert content.
	 */
	private void showDialog(){
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
		window.setContentView(R.layout.dialog_layout);
		TextView title=(TextView) window.findViewById(R.id.title);
		title.setText(R.string.exit);
		TextView content=(TextView) window.findViewById(R.id.content);
		content.setText("是否退出当前账号?");
		// 为确认按钮添加事件,执行退出账号操作
		Button ok = (Button)window.findViewById(R.id.ok);
		Button cancle = (Button)window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// go_to_login() is called before dismissing. Cancelling only closes the dialog and
				// leaves the account as it is.
				go_to_login();
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// 让提示框一直显示软键盘（仅dialog，activity使用android:windowSoftInputMode）。
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

}
