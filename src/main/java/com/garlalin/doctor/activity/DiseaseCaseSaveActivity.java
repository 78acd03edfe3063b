/*
 * Edits one section of an original case as text plus pictures and saves it in a single multipart
 * upload. The picture grid reuses DynamicPublishActivity.ImageGridAdapter and is redrawn on resume
 * and after an album result. save checks the text, picks a create or modify endpoint from
 * case_sub_id, and uploads the fields along with DynamicPublishActivity.imageFiles(). A successful
 * reply ends the screen with the saved text and id; a failed reply keeps the screen open and shows
 * the server message.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits one section of an original case: its text ("content" extra) and its pictures, which the
 * caller puts in Bimp.tempSelectBitmap and takes back from there. Saving sends the section to the
 * server as a sub tweet of type "sub_type" (new when "case_sub_id" is 0, else that one is
 * modified) and returns RESULT_OK with "case_content" and the saved "case_sub_id".
 */
public class DiseaseCaseSaveActivity extends BaseActivity {

	/**
	 * Passed to the grid adapter as the request code for picking from the album, and checked again
	 * in onActivityResult.
	 */
	private static final int REQUEST_ALBUM = 1;

	private EditText content_edit;
	private DynamicPublishActivity.ImageGridAdapter adapter;
	/**
	 * Defaults to 1 when the caller sends no "sub_type".
	 */
	private int sub_type;
	/**
	 * 0 means the section is new; a positive value is the id of the sub tweet to modify.
	 */
	private int case_sub_id;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_text_image_edit);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent intent = getIntent();
		sub_type = intent.getIntExtra("sub_type", 1);
		case_sub_id = intent.getIntExtra("case_sub_id", 0);
		setTitleText(intent.getStringExtra("case_title"));
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		content_edit = (EditText) findViewById(R.id.content_edit);
		String content = intent.getStringExtra("content");
		if (content != null) {
			content_edit.setText(content);
			content_edit.setSelection(content.length());
		}
		GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new DynamicPublishActivity.ImageGridAdapter(this, REQUEST_ALBUM);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared picture list may have changed on another screen, so the grid is redrawn
		// whenever this screen comes back.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ALBUM) {
			adapter.notifyDataSetChanged();
		}
	}

	private void save() {
		final String content = content_edit.getText().toString().trim();
		// The text is required; pictures alone cannot be saved.
		if (StringUtils.isEmpty(content)) {
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("sub_type", String.valueOf(sub_type));
		params.put("content", content);
		// For example, case_sub_id 12 gives modify_original_case_sub_tweets + "12" +
		// modify_original_case, while 0 gives original_case_sub_type. The endpoint is then
		// appended to clinic_url + "tweets/".
		String functionId = case_sub_id > 0
				? ConstFuncId.modify_original_case_sub_tweets + case_sub_id + ConstFuncId.modify_original_case
				: ConstFuncId.original_case_sub_type;
		new HttpMultiUploadFileTask(this, params, DynamicPublishActivity.imageFiles(), true) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				// A null result ends the request silently, and the screen stays open.
				if (result == null) {
					return;
				}
				Integer success = result.getIntOrNull("success");
				// Only a success value of 0 counts as saved; a missing value or any other value
				// shows the server's message.
				if (success != null && success == 0) {
					JSONObjectProxy data = result.getJSONObjectOrNull("data");
					Integer id = data == null ? null : data.getIntOrNull("id");
					Intent intent = new Intent();
					intent.putExtra("case_content", content);
					// Uses the id returned by the server when there is one, otherwise the id that
					// was being modified, so a new section returns its new id.
					intent.putExtra("case_sub_id", id != null ? id.intValue() : case_sub_id);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(getCurrentActivity(), result.getStringOrNull("message"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError() {
				// A network failure keeps the screen and the typed text so the user can try saving
				// again.
				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}
		}.executes(ConstHttpProp.clinic_url + "tweets/" + functionId);
	}
}
