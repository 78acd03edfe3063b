/*
 * Fetches a list of invitations from the server, shows them in a list, and lets the user accept
 * one that is still pending. loadData fills the shared list and the adapter. A tap on a row's
 * state button goes through onClick to showDialog. Confirming there calls confirm, which posts an
 * accept action for that invitation id. A successful reply carries a user profile, which initUser
 * stores before closing the screen with RESULT_OK.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CloudMessageAdapter;
import com.garlalin.doctor.bean.InvitationMessage;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessagingActivity extends BaseActivity implements
		OnClickListener {

	private ListView cloud_message;
	private CloudMessageAdapter adapter;
	/**
	 * Stays null until the first successful load; onClick indexes it by row position, so it must
	 * be the same list the adapter shows.
	 */
	private List<InvitationMessage> list;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.invitation_history_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.cloud_invitation_msg);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	/**
	 * The adapter is created before loadData so the asynchronous onEnd can hand it data. The
	 * clinic's new-message count is reset to 0 as soon as the screen opens, whatever the load
	 * result.
	 */
	private void initView() {
		cloud_message = (ListView) findViewById(R.id.xlistview_history_hospital);
		adapter = new CloudMessageAdapter(this, this);
		loadData();
		cloud_message.setAdapter(adapter);
		UserDBHelper.updateClinicNewMsgNum(getUser_name(), 0,
				getCurrentActivity());
	}

	private void loadData() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					String msg = jSONObjectProxy.getStringOrNull("message");
					int success = jSONObjectProxy.getIntOrNull("success");
					// A success value of 0 means the request worked; any other value shows the
					// server's message instead.
					if (success == 0) {
						JSONArrayPoxy array = jSONObjectProxy.getJSONArrayOrNull("data");
						Gson gson =new Gson();
						// The TypeToken keeps the generic element type that erasure would lose.
						// The same list instance goes to the adapter and to onClick, so row
						// positions line up with list indexes.
						list = gson.fromJson(array.toString(), new TypeToken<List<InvitationMessage>>(){}.getType());
						adapter.setData(list);
					} else {
						showLongToast(msg);
					}
				}

			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 or an empty error message produce the no-network toast;
				// every other error is ignored here.
				if (101 == error.getErrorCode()
						|| error.getMessage().equals("")) {
					showLongToast("没有网络");
				}
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId(ConstFuncId.getInvitationInfo("invitee"));
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setUrl("https://api.example/dapi/v3/");
		httpTask.executes(setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_state:
			// The clicked view is the row's state button, and its tag is the row's position,
			// used as an index into the list.
			Button btn = (Button) v;
			InvitationMessage invitationMessage = list.get((Integer) v.getTag());
			// Only invitations whose status is "init" open the confirmation dialog; taps on other
			// rows do nothing.
			if (invitationMessage != null && "init".equals(invitationMessage.getStatus())) {
				showDialog(invitationMessage.getInviter_name(), invitationMessage.getId(),btn);
			}
			break;

		default:
			break;
		}
	}

	private void showDialog(final String invitation_name,
			final int invitation_id, final Button btn) {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置布局
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("确认邀请");

		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("确认接受" + invitation_name + "邀请？（确认之后不可更改）");

		Button btn_ok = (Button) window.findViewById(R.id.ok);
		Button btn_cancle = (Button) window.findViewById(R.id.cancle);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirm only starts an asynchronous request, so the dialog closes before any
				// reply arrives.
				confirm(invitation_id,btn);
				dlg.dismiss();
			}
		});

		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// Clearing these flags lets the dialog window take focus and interact with the input
		// method, and the soft keyboard is then requested visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Sends a JSON body of {"action":"accept"} for the given invitation id. The button is passed
	 * in but not changed by this method.
	 */
	private void confirm(int invitation_id,final Button btn) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int status = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
					// Both conditions must hold, a success value of 0 and a non-null data object;
					// otherwise the server message is shown as a short toast.
					if (status == 0 &&  data!= null) {
						Gson gson = new Gson();
						UserProfileInfo user = gson.fromJson(data.toString(), new TypeToken<UserProfileInfo>() {}.getType());
						initUser(user);
					} else {
						Toast.makeText(getCurrentActivity(), 
								message,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getCurrentActivity(), 
							"", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}

			@Override
			public void onError(HttpError error) {
				if (101 == error.getErrorCode()
						|| error.getMessage().equals("")) {
					showLongToast("没有网络");
				}
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId(ConstFuncId.setInvitationInfo(invitation_id));
		setting.setType(ConstHttpProp.TYPE_JSON);
		setting.setUrl("https://api.example/dapi/v3/");
		JSONObject obj = new JSONObject();
		// put with a literal key and string value is not expected to fail, but JSONException is
		// checked and must be caught.
		try {
			obj.put("action", "accept");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		setting.setJsonParams(obj.toString());
		setting.setHttp_type(2);
		httpTask.executes(setting);
	}

	/**
	 * Stores the returned profile and ends the screen with RESULT_OK and an empty intent. A null
	 * user leaves the screen open with no feedback.
	 */
	private void initUser(UserProfileInfo user) {
		if (user != null) {
			UserDBHelper.insertUser(user,getCurrentActivity());
			Intent callIntent = new Intent();
			setResult(RESULT_OK, callIntent);
			finish();
		}
	}
}
