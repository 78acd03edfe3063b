/*
 * Saves one text as a separate chat message from the local doctor to each listed patient. Each
 * message is stored through the chat SDK, and a recent-chat row whose preview is that text is kept
 * for each patient. The rows are written in one batch after the loop. Callers subclass it with the
 * handler and the patients, then pass the text to executes. A shared wait dialog is shown before
 * the work and hidden after it, around the onStart and onEnd hooks.
 */
package com.garlalin.doctor.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.log.Log;

import java.util.ArrayList;
import java.util.UUID;

public abstract class SaveTextGroupMessageTask extends AsyncTask<String, Void, String> {

	
	private ActivityHandlerInterface ahi;
	private ArrayList<PatientInfo> patients;
	
	public SaveTextGroupMessageTask(ActivityHandlerInterface ahi,ArrayList<PatientInfo> patients) {
		this.ahi=ahi;
		this.patients=patients;
	}
	
	@Override
	protected void onPreExecute() {
		showModal();
		onStart();
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Only the first argument is read; executes passes exactly one.
		String text=params[0];
		
		String user_name = this.ahi.getUser_name();
		
		Activity ac = ahi.getCurrentActivity();
		// The doctor must be found for this user name, because its account is read below without a
		// check.
		UserProfileInfo doctor=UserDBHelper.getUser(user_name,ac);
		long now=System.currentTimeMillis();
		ArrayList<UserMsgSm> userMsgs = new ArrayList<UserMsgSm>();
		ArrayList<EMMessage> messages = new ArrayList<EMMessage>();
		
		// An empty list saves no messages but still calls updateLastUsers with no rows.
		for(PatientInfo pat : patients){
			//插入到最近联系人列表
			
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
			// The full message text becomes the chat-list preview.
			item.setLastmessage(text);
			item.setUnread(0);
			item.setLast_time(now);
			userMsgs.add(item);
			
			//声明消息，保存到消息管理器
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setFrom(doctor.getEasemob_account());
			message.setTo(pat.getEasemob_account());
			// A random id per message avoids collisions between patients in the same batch.
			message.setMsgId(UUID.randomUUID().toString());
			message.setMsgTime(now);
			message.setUnread(false);
			message.setStatus(EMMessage.Status.SUCCESS);
			// This overrides the time set just above. Each message gets its own current time,
			// while chat-list rows keep now.
			message.setMsgTime(System.currentTimeMillis());
			EMTextMessageBody txtBody = new EMTextMessageBody(text);
			// The body holds the same text that was used as the preview.
			message.addBody(txtBody);
			EMClient.getInstance().chatManager().saveMessage(message);
		}
		
		// Runs once with all rows, after every message has been saved.
		PatientLastDBHelper.updateLastUsers(user_name, userMsgs,ac);
		
		return "success"; 
	}

	@Override
	protected void onPostExecute(String result) {
		// ////////////////////////////////////////////////////////////////////////////////
		// 数据提交完成后的消息处理
		// ////////////////////////////////////////////////////////////////////////////////
		onEnd();
		// The hook runs before the dialog is hidden.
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
					// Registering the new state lets hideModal find it later.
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
			// The handler is cleared only when remove() returns true.
			if (state != null && state.remove()) {
				this.ahi.RemoveHttpState();
			}
		}
	}

	public void executes(String params) {
		// Later APIs use the shared pool so this task does not wait behind others on the serial
		// executor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}
}
