/*
 * Adds or edits one quick reply for the current user. The id and content extras select the mode:
 * non-empty content means edit, and the text is preloaded. Saving checks for text and a network
 * connection, then updates by id or inserts into ReplyDBHelper. It then uploads every reply stored
 * for the user, and only a success of 0 returns RESULT_OK and closes the screen. Both back paths
 * ask before discarding text that differs from the original.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ReplyInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.ReplyDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.CommonUtils;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加或编辑医生快捷回复
 */
public class QuickReplyEditActivity extends BaseActivity {

	private EditText quick_reply_content;

	/**
	 * Used only in edit mode; Bundle.getInt gives 0 when the extra is missing.
	 */
	private int id;
	private String content;

	/**
	 * Set in initView when preloaded content exists, and read by save to choose update or insert.
	 */
	private boolean isUpdate = false;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.quick_reply_edit_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		initExtraData();
		if (StringUtils.isEmpty(content)) {
			setTitleText("添加快捷回复");
		} else {
			setTitleText("编辑回复");
		}
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			public void onClick(View v) {
				// Example with original "hi": unchanged "hi" or an emptied field finishes at once,
				// while "hello" asks first.
				if (!StringUtils.isEmpty(quick_reply_content.getText()) && !quick_reply_content.getText().toString().equals(content)) {
					dialog("编辑回复", "退出后新编辑内容将失效");
				} else {
					finish();
				}
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {

			public void onClick(View v) {
				save();
			}
		});
		initView();
	}

	private void initExtraData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getInt("id");
			content = bundle.getString("content");
		}
	}

	private void initView() {
		quick_reply_content = (EditText) findViewById(R.id.quick_reply_content);

		if (!StringUtils.isEmpty(content)) {
			isUpdate = true;
			quick_reply_content.setText(content);
		}
	}

	private boolean checkInput() {
		boolean ok = false;

		if (StringUtils.isEmpty(quick_reply_content.getText())) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			ok = true;
		}

		return ok;
	}

	private void save() {
		if (checkInput()) {
			// The network check comes before the local write, so nothing is stored while offline.
			if (!CommonUtils.isNetWorkConnected(getCurrentActivity())) {
				popErrNetWork();
			} else {
				//本地数据库
				if (isUpdate) {
					// This local content shadows the field, which keeps the original text for the
					// back-key comparison.
					String content = quick_reply_content.getText().toString();
					ReplyInfo replyInfo = new ReplyInfo();
					replyInfo.setContent(content);
					replyInfo.setUpdate_at(System.currentTimeMillis());
					replyInfo.setUser_id(getUser_id());
					replyInfo.setId(id);
					ReplyDBHelper.update(replyInfo, getCurrentActivity());
				} else {
					String content = quick_reply_content.getText().toString();
					ReplyInfo replyInfo = new ReplyInfo();
					replyInfo.setContent(content);
					replyInfo.setUpdate_at(System.currentTimeMillis());
					replyInfo.setUser_id(getUser_id());
					ReplyDBHelper.insert(replyInfo, getCurrentActivity());
				}
				// 上传服务器
				updateServerReply();
			}
		}
	}

	/**
	 * Sends the user's whole local list, not just the edited reply, and each entry carries only
	 * its content. For example, two stored replies "a" and "b" become
	 * {"quick_reply":[{"content":"a"},{"content":"b"}]}.
	 */
	public void updateServerReply() {
		// 本地数据库中该用户的全部快捷回复
		ReplyInfo info = new ReplyInfo();
		info.setUser_id(getUser_id());
		List<ReplyInfo> replyInfos = ReplyDBHelper.query(getCurrentActivity(), info);
		JSONObject jsonobject = null;
		try {
			JSONArray jsonArray = new JSONArray();
			for (ReplyInfo replyinfo : replyInfos) {
				JSONObject obj = new JSONObject();
				obj.put("content", replyinfo.getContent());
				jsonArray.put(obj);
			}
			jsonobject = new JSONObject();
			jsonobject.put("quick_reply", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		@SuppressWarnings("serial")
		HttpTask task = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onError(HttpError error) {
				if (error != null) {
					// 101: 网络连接错误
					if (error.getErrorCode() == 101) {
						popErrNetWork();
					}
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy json = result.getJsonObject();
					String message = json.getStringOrNull("message");
					int success = json.getIntOrNull("success");
					if (success == 0) {
						// A failed upload leaves the screen open, even though the local store has
						// already changed.
						setBackResultIntent();
					}
				}
			}
		};
		task.setShow_progressbar(true);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId("doctors/quick_reply");
		setting.setUrl("https://api.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setJsonParams(jsonobject.toString());
		setting.setHttp_type(3);
		task.executes(setting);
	}

	private void popErrNetWork() {
		Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
	}

	private void setBackResultIntent() {
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!StringUtils.isEmpty(quick_reply_content.getText()) && !quick_reply_content.getText().toString().equals(content)) {
				dialog("编辑回复", "退出后新编辑内容将失效");
			} else {
				finish();
			}
			// 返回键已处理，避免默认行为直接关闭页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	private void dialog(String titleStr, String contentStr) {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(titleStr);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(contentStr);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming discards the edit by finishing without a result, and the dialog is
				// dismissed as well.
				finish();
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	};

}
