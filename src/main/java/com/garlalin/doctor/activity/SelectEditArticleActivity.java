/*
 * Presents a menu for the one article passed in the intent under article_info, with edit, delete
 * and cancel choices. Edit opens EditArticleActivity with request code 1. If the editor reports a
 * refresh, this screen returns edit_article_flag to its caller. Delete sends a request named by
 * the article id and returns delete_article_flag on success. Every other exit path ends in
 * finish(), including taps on the dialog, touches no view handled, and stops while the editor is
 * closed.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

public class SelectEditArticleActivity extends BaseActivity implements View.OnClickListener {

	private Button btn_edit;
	private Button btn_remove;
	private Button cancelBtn;

	private LinearLayout dialogLayout;

	private ArticleInfo info;

	/**
	 * True from launching the editor until its result arrives, so that the stop caused by the
	 * editor covering this screen does not finish it.
	 */
	private boolean editorOpen;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.select_edit_article_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		iniData();
		initView();
	}

	private void iniData() {
		// The article read here is forwarded unchanged to the editor, and its id names the delete
		// request.
		info = getIntent().getParcelableExtra("article_info");
	}

	private void initView() {
		dialogLayout = (LinearLayout) this.findViewById(R.id.dialog);
		dialogLayout.setOnClickListener(this);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);
		btn_remove = (Button) findViewById(R.id.btn_remove);
		btn_remove.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.btn_cancel_wechat);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edit:
			Intent mIntent = new Intent(this, EditArticleActivity.class);
			mIntent.putExtra("article_info", info);
			// Set before starting, because the editor covering this screen triggers onStop.
			// Request code 1 matches the case handled in onActivityResult.
			editorOpen = true;
			startActivityForResult(mIntent, 1);
			break;
		case R.id.dialog:
			finish();
			break;
		case R.id.btn_remove:
			delete_article();
			break;
		// The cancel button falls through together with any other id to finish().
		case R.id.btn_cancel_wechat:
		default:
			finish();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for any result, including cancels, so that later stops close the screen again.
		editorOpen = false;
		// The caller is told only when the editor returned refresh_flag true;
		// otherwise this sheet stays open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				boolean update = data.getBooleanExtra("refresh_flag", false);
				if (update) {
					setEditBackResultIntent();
				}
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setEditBackResultIntent() {
		// Makes the window background fully transparent (alpha 0) before returning the edit result
		// and closing.
		this.getWindow().getDecorView().setBackgroundColor(0x00000000);
		Intent intent = new Intent();
		intent.putExtra("edit_article_flag", "edit");
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * On success 0 the caller receives delete_article_flag. Any other success value shows the
	 * server message and leaves the screen open. An error closes the screen and shows a fixed
	 * toast only for code 101.
	 */
	private void delete_article() {
		HttpTask httpTask = new HttpTask(this.getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int amount) {

			}

			@Override
			public void onError(HttpError error) {
				if (error != null) {
					SelectEditArticleActivity.this.finish();
					if (error.getErrorCode() == 101) {
						Toast.makeText(SelectEditArticleActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy jsonObject = result.getJsonObject();
					int success = jsonObject.getIntOrNull("success");
					String message = jsonObject.getStringOrNull("message");
					if (success == 0) {
						SelectEditArticleActivity.this.setDeleteBackResultIntent();
					} else {
						Toast.makeText(SelectEditArticleActivity.this.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}

		};
		httpTask.setShow_progressbar(true);
		HttpSetting http_setting = new HttpSetting();
		if (info != null) {
			// communities/xxx
			http_setting.setFunctionId("communities/" + info.getId());
		}
		http_setting.setUrl("https://api.example/dapi/v3/");
		http_setting.setType(ConstHttpProp.TYPE_JSON);
		http_setting.setHttp_type(4);

		httpTask.executes(http_setting);
	}

	@Override
	public void finish() {
		// Called on every exit path, so each close applies the same pending transition:
		// slide_out_bottom as the enter animation and 0 (none) as the exit animation.
		super.finish();
		overridePendingTransition(R.anim.abc_slide_out_bottom, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity, meaning no view consumed it, closes the screen.
		finish();
		return super.onTouchEvent(event);
	}

	private void setDeleteBackResultIntent() {
		// Returned with RESULT_OK. Unlike the edit path, this one leaves the window background as
		// it is.
		Intent intent = new Intent();
		intent.putExtra("delete_article_flag", "delete");
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	protected void onStop() {
		// A stop closes the sheet unless the editor is open, so it is never left in the back stack once covered.
		if (!editorOpen) {
			this.finish();
		}
		super.onStop();
	}

}
