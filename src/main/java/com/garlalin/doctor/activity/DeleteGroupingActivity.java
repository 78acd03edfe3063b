/*
 * Lets the user tick groups loaded from the local database and delete them on the server, then
 * locally. Clicking the delete text snapshots the ticked rows into delete_data, and only a
 * non-empty snapshot opens a confirmation dialog. Confirming sends the collected group ids as a
 * JSON body to the groups/delete function. The local rows are removed and RESULT_OK is set only
 * when the response reports success 0, so a rejected request leaves the database untouched.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DeleteGroupListAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.IdsListInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class DeleteGroupingActivity extends BaseActivity {
	private ListView group_list;
	private DeleteGroupListAdapter adapter;
	private TextView delete_group;
	/**
	 * Snapshot of ticked groups built by deleteGroups; read by the click check, by deleteGrouping
	 * for the ids, and by the success callback, which deletes exactly these rows locally.
	 */
	private ArrayList<GroupingInfo> delete_data;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.delete_grouping_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.delete_grouping);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		group_list = (ListView) findViewById(R.id.group_list);
		adapter = new DeleteGroupListAdapter(getCurrentActivity());
		group_list.setAdapter(adapter);
		delete_group = (TextView) findViewById(R.id.delete_group);
		delete_group.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// deleteGroups must run first so the size check sees the current ticks; when the
				// adapter has no rows it leaves delete_data as it was.
				deleteGroups();
				if (delete_data != null && delete_data.size() > 0) {
					showConfirmDialog();
				} else {
					Toast.makeText(getCurrentActivity(), "选中要删除的群组",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		ArrayList<GroupingInfo> groups = GroupDBHelper.getEditGroups(
				getUser_name(), GroupDBHelper.group_type_group,
				getCurrentActivity());
		// setData is skipped for a null or empty query result, so the adapter is never handed
		// null.
		if (groups != null && groups.size() > 0) {
			adapter.setData(groups);
		}
	}

	private void showConfirmDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		// show() comes before setContentView so the custom layout replaces the content the
		// AlertDialog installs when it is first shown.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		((TextView) window.findViewById(R.id.title)).setText("删除确认");
		((TextView) window.findViewById(R.id.content)).setText("是否删除选中的群组?");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteGrouping();
				// The dialog is dismissed as soon as deleteGrouping returns, without waiting for
				// the request callbacks.
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and interact with the input
		// method, which the soft-input mode below asks to show.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	private void deleteGroups() {
		List<GroupingInfo> data = adapter.getData();
		if (data != null && data.size() > 0) {
			// A fresh list on every call, so rows unticked since the last click drop out; the
			// filter keeps adapter order.
			delete_data = new ArrayList<GroupingInfo>();
			for (GroupingInfo info : data) {
				if (info.isChecked()) {
					delete_data.add(info);
				}
			}
		}
	}

	private void deleteGrouping() {
		if (delete_data != null && delete_data.size() > 0) {
			List<Integer> group_ids = new ArrayList<Integer>();
			for (GroupingInfo info : delete_data) {
				group_ids.add(info.getId());
			}
			IdsListInfo idsListInfo = new IdsListInfo();
			idsListInfo.setGroup_ids(group_ids);
			GsonBuilder gb = new GsonBuilder();
			gb.disableHtmlEscaping();
			// disableHtmlEscaping keeps characters such as < > & = in the body as written instead
			// of Unicode escape sequences.
			String json = gb.create().toJson(idsListInfo);
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {
				}

				public void onEnd(HttpResult httpResult) {
					if (httpResult != null
							&& httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy
								.getIntOrNull("success");
						String message = jSONObjectProxy
								.getStringOrNull("message");
						// A success value of 0 is the only outcome that touches the database and
						// closes the screen; any other value shows the server's message and leaves
						// the ticks in place for another try.
						if (success == 0) {
							GroupDBHelper.deleteGroups(getUser_name(),
									delete_data, getCurrentActivity());
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
				}

				@Override
				public void onError(HttpError httpError) {
					// 101: connection error
					if (httpError != null
							&& httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(json);
			httpSetting.setFunctionId("groups/delete");
			httpSetting.setUrl("https://api.example/dapi/v3/");
			// JSON request sent as POST
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}
	}

}
