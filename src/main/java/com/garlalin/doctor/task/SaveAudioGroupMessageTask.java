/*
 * Saves one voice recording as a separate chat message from the local doctor to each patient in a
 * list, then refreshes the recent-chat rows for those patients. A subclass is built with the
 * handler and the patient list, and executes is called with a MultiMessageInfo that holds the file
 * path and length. The shared wait dialog is shown and onStart runs before the background work;
 * afterwards onEnd runs and the dialog is hidden.
 */
package com.garlalin.doctor.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.bean.MultiMessageInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public abstract class SaveAudioGroupMessageTask extends AsyncTask<MultiMessageInfo, Void, String> {
	/**
	 * Supplies the user name, the current activity and the shared HttpState. doInBackground reads
	 * it without a null check, so it must be set.
	 */
	private ActivityHandlerInterface ahi;
	private ArrayList<PatientInfo> patients;

	public SaveAudioGroupMessageTask(ActivityHandlerInterface ahi,ArrayList<PatientInfo> patients) {
		this.ahi = ahi;
		this.patients=patients;
	}

	@Override
	protected void onPreExecute() {
		showModal();
		onStart();
	}

	@Override
	protected String doInBackground(MultiMessageInfo... params) {
		MultiMessageInfo mmf = params[0];
		String filePath = mmf.getFilePath();
		int length = mmf.getLength();

		// 申明本地用户,即本地医生信息，从参数获取
		String user_name = this.ahi.getUser_name();
		Activity ac = ahi.getCurrentActivity();
		UserProfileInfo doctor = UserDBHelper.getUser(user_name,ac);
		// Taken once, so every chat-list row and every message in the batch carries the same time.
		long now = System.currentTimeMillis();

		ArrayList<UserMsgSm> userMsgs = new ArrayList<UserMsgSm>();
		ArrayList<EMMessage> messages = new ArrayList<EMMessage>();

		// 文件是否存在
		File file = new File(filePath);
		// If the file is missing, no message or row is written and the same result string is
		// returned.
		if (file.exists()) {

			for(PatientInfo pat : patients){

				UserMsgSm item = new UserMsgSm();
				item.setId(pat.getUid());
				item.setEasemob_account(pat.getEasemob_account());
				item.setAvatar_url(pat.getAvatar_url());
				if(pat.getName() != null){
					item.setName(pat.getName());
				}else{
					item.setName("匿名");
				}
				item.setFail(0);
				item.setLastmessage("[语音]");
				item.setUnread(0);
				item.setLast_time(now);
				userMsgs.add(item);

				
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
				message.setFrom(doctor.getEasemob_account());
				message.setTo(pat.getEasemob_account());
				// A random id per message keeps the ids distinct, even though all of them share
				// one timestamp.
				message.setMsgId(UUID.randomUUID().toString());
				message.setMsgTime(now);
				message.setUnread(false);
				// Each message is stored as already sent and read, because it goes straight into
				// local storage.
				message.setStatus(EMMessage.Status.SUCCESS);

				// Each message gets a new body, but every body points at the same file and length.
				EMVoiceMessageBody body = new EMVoiceMessageBody(file, length);
				message.addBody(body);
				EMClient.getInstance().chatManager().saveMessage(message);
			}

			// 更新chatlist表
			PatientLastDBHelper.updateLastUsers(user_name, userMsgs,ac);

			return "success";
		} else {
			return "success";
		}

	}

	@Override
	protected void onPostExecute(String result) {
		// ////////////////////////////////////////////////////////////////////////////////
		// 隐藏数据提交中的等待对话框
		// ////////////////////////////////////////////////////////////////////////////////
		onEnd();
		// The subclass hook runs before the dialog is hidden.
		hideModal();
	}

	public abstract void onStart();

	public abstract void onEnd();

	public abstract void onError();

	// ////////////////////////////////////////////////////////////////////////////////
	// 基本函数定义
	// ////////////////////////////////////////////////////////////////////////////////
	private void showModal() {
		try {
			if (this.ahi != null) {
				HttpState state = this.ahi.getHttpState();
				if (state == null) {
					state = new HttpState(this.ahi.getCurrentActivity());
					this.ahi.AddHttpState(state);
				}

				state.show();
			}

		} catch (Exception ex) {
			if (Log.E)
				Log.e("HttpTask showModal", ex.toString());
		}
	}

	private void hideModal() {
		if (this.ahi != null) {
			HttpState state = this.ahi.getHttpState();
			// The handler's reference is cleared only when remove() reports true.
			if (state != null && state.remove()) {
				this.ahi.RemoveHttpState();
			}
		}
	}

	public void executes(MultiMessageInfo mmf) {
		// Above API 10 the task goes to the shared thread pool, so it can run beside other tasks
		// instead of waiting on the default serial executor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mmf);
		} else {
			execute(mmf);
		}
	}
}
