/*
 * Saves one image file as a separate chat message from the local doctor to each listed patient,
 * storing the messages through the chat SDK and then updating the recent-chat rows in one batch.
 * Callers subclass it with the handler and patients, then call executes with a MultiMessageInfo
 * whose file path is read. The wait dialog shared through the handler is shown before the
 * background step and hidden after it. onStart runs after the dialog appears, and onEnd runs
 * before the dialog goes away.
 */
package com.garlalin.doctor.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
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

public abstract class SaveImageGroupMessageTask extends AsyncTask<MultiMessageInfo, Void, String> {
	private ActivityHandlerInterface ahi;
	private ArrayList<PatientInfo> patients;

	public SaveImageGroupMessageTask(ActivityHandlerInterface ahi,ArrayList<PatientInfo> patients) {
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

		// 申明本地用户,即本地医生信息，从参数获取
		String user_name = this.ahi.getUser_name();
		Activity ac = ahi.getCurrentActivity();
		// The doctor must exist in the local user table. Its account is read unchecked both here
		// and in the conversation lookup below, whose result is discarded, so only that lookup's
		// create-if-missing effect matters.
		UserProfileInfo doctor = UserDBHelper.getUser(user_name,ac);
		
		// 获取医生自己的会话，不存在时创建
		EMClient.getInstance().chatManager().getConversation(
				doctor.getEasemob_account(),
				EMConversation.EMConversationType.Chat, true);

		// One timestamp serves every row and message, so a batch of three patients gets three
		// identical times.
		long now = System.currentTimeMillis();

		ArrayList<UserMsgSm> userMsgs = new ArrayList<UserMsgSm>();
		ArrayList<EMMessage> messages = new ArrayList<EMMessage>();

		// 文件是否存在
		File file = new File(filePath);
		// With no file on disk, the loop and the chat-list update are both skipped.
		if (file.exists()) {
			
			for(PatientInfo pat : patients){
				
				UserMsgSm item = new UserMsgSm();
				item.setId(pat.getUid());
				item.setEasemob_account(pat.getEasemob_account());
				item.setAvatar_url(pat.getAvatar_url());
				if(pat.getName() != null){
					item.setName(pat.getName());
				}else{
					// A fixed placeholder name is used when the patient has none, so the chat-list
					// row never carries a null name.
					item.setName("匿名");
				}
				item.setFail(0);
				// The chat list shows a fixed placeholder preview rather than any content from the
				// image.
				item.setLastmessage("[图片]");
				item.setUnread(0);
				item.setLast_time(now);
				userMsgs.add(item);

				//申明消息
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
				message.setFrom(doctor.getEasemob_account());
				message.setTo(pat.getEasemob_account());
				// Random ids keep the messages apart, since they share sender, time and file.
				message.setMsgId(UUID.randomUUID().toString());
				message.setMsgTime(now);
				message.setUnread(false);
				message.setStatus(EMMessage.Status.SUCCESS);

				// Every body in the batch is built from the same file object.
				EMImageMessageBody body = new EMImageMessageBody(file);
				message.addBody(body);
				//保存到本地
				EMClient.getInstance().chatManager().saveMessage(message);

			}

			// 更新chatlist表
			PatientLastDBHelper.updateLastUsers(user_name, userMsgs,ac);

			return "success";
		} else {
			return "success";//文件不存在时，也返回成功
		}

	}

	@Override
	protected void onPostExecute(String result) {
		// ////////////////////////////////////////////////////////////////////////////////
		// 数据提交完成后的消息处理
		// ////////////////////////////////////////////////////////////////////////////////
		onEnd();
		// onEnd runs while the dialog is still showing.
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
					// The new state is tied to the current activity and registered on the handler,
					// so hideModal later finds the same object.
					state = new HttpState(this.ahi.getCurrentActivity());
					this.ahi.AddHttpState(state);
				}

				state.show();
			}

		} catch (Exception ex) {
			// Failures while showing the dialog are swallowed, and logged only when Log.E is on,
			// so onStart still runs.
			if (Log.E)
				Log.e("HttpTask showModal", ex.toString());
		}
	}

	private void hideModal() {
		if (this.ahi != null) {
			HttpState state = this.ahi.getHttpState();
			if (state != null && state.remove()) {
				this.ahi.RemoveHttpState();
			}
		}
	}

	public void executes(MultiMessageInfo mmf) {
		// On API 11 and up the shared thread pool is used, so the task can run in parallel rather
		// than queuing on the default serial executor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mmf);
		} else {
			execute(mmf);
		}
	}
}
