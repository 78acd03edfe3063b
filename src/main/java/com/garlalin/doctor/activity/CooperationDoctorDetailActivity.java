/*
 * Shows a collaborating doctor's profile from the server and manages the friend relationship with
 * that doctor through the chat SDK client. init reads one lookup key from the intent (chat
 * account, business card serial or numeric id) and registers a contact listener. loadPersonalInfo
 * then posts that key, and a successful reply is parsed into DoctorDetail and handed to setData.
 * setData saves the doctor locally, takes friend status from the local store and binds the bottom
 * button either to opening a chat or to a server add-friend check followed by the SDK request.
 * Deleting through the title-bar popup and later contact events rebind the same button and title
 * control.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDao;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ActivityCollector;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.CircularImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协作圈医生个人信息页面
 *
 */
public class CooperationDoctorDetailActivity extends BaseActivity {

	/**
	 * Numeric doctor key from the intent; 0 when absent, and sent only when no account or card
	 * serial is given and it is above zero.
	 */
	private int doctor_id;

	/**
	 * Chat account of the shown doctor. It starts from the intent and is replaced in setData by
	 * the server value, or by "" when the server sends none; friend lookups, deletion and the self
	 * check all key on it.
	 */
	private String user_name = "";

	private CircularImage doctor_head_img;

	private TextView doctor_speciality;

	private TextView practice_experience;

	private TextView doctor_name;

	private TextView position;

	private TextView hospital;

	private TextView department;

	private Button btn_add_send;

	private RelativeLayout no_network_refresh;

	private ScrollView scrollview_layout;

	private ImageLoader imageLoader;

	/**
	 * Null until setData runs; the contact-deleted handler checks this before touching the button.
	 */
	private DoctorDetail doctorDetail;

	/**
	 * Business card serial, the second-choice lookup key in loadPersonalInfo.
	 */
	private String busicard_sn = "";

	/**
	 * Row index handed back to a NewFriendActivity caller; -1 when the intent has none.
	 */
	private int adapter_position;

	/**
	 * Name of the launching screen, read by setActivityResult to choose how to leave after a
	 * deletion.
	 */
	private String from;

	/**
	 *会话类型
	 */
	private int chatType;

	/**
	 * 处理好友添加和删除的监听
	 */
	private MyContactListener myContactListener = null;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_cooperation_doctor_detail);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		imageLoader = new ImageLoader(getCurrentActivity());
		Intent intent = getIntent();
		doctor_id = intent.getIntExtra("doctor_id", 0);
		user_name = intent.getStringExtra("easemob_account");
		busicard_sn = intent.getStringExtra("busicard_sn");
		from = intent.getStringExtra("from");
		// Defaults to 1; setActivityResult treats 1 and 2 differently when launched from the chat
		// screen.
		chatType = intent.getIntExtra("chatType", 1);
		adapter_position = intent.getIntExtra("position", -1);
		// Kept in a field so onStop can remove and onRestart re-add the same instance.
		myContactListener = new MyContactListener();
		// 注册好友监听
		EMClient.getInstance().contactManager().setContactListener(myContactListener);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The caller sees a normal return even when the user backs out without any change.
                CooperationDoctorDetailActivity.this.setResult(RESULT_OK);
                CooperationDoctorDetailActivity.this.finish();
            }
        });
		// initView must run first so the view fields exist before loadPersonalInfo's reply and the
		// visibility check below use them.
		initView();
		loadPersonalInfo();
		// With only a card serial or id the button stays hidden here, and setData decides later
		// once the account is known.
		if (StringUtils.isEmpty(user_name)) {
			btn_add_send.setVisibility(View.GONE);
		} else {
			btn_add_send.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the title-bar menu button only for a friend and hides it otherwise. On the current
	 * user's own profile nothing is changed, so the title bar keeps its prior state.
	 */
	private void setRightView(boolean friend){

		if (!user_name.equals(EMClient.getInstance().getCurrentUser())){
			if(friend){
				setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						initPop();
					}
				});
			}else{
				setTitleBtnRightVisibility(View.GONE);
			}
		}

	}

	/**
	 * Bottom popup with a delete option and the view_line separator hidden. Tapping the backdrop,
	 * cancel or delete dismisses it, and delete then asks for confirmation.
	 */
	public void initPop(){
		final PopupWindow pop = new PopupWindow(this);
		View view =getLayoutInflater().inflate(R.layout.item_cooperation_popupwindows, null);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background is what lets the outside-touch setting dismiss the popup on older
		// platform versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		RelativeLayout parent=(RelativeLayout)view.findViewById(R.id.parent);
		TextView textView=(TextView)view.findViewById(R.id.view_line);
		Button delete_friend=(Button)view.findViewById(R.id.item_popupwindows_delete);
		Button cancel=(Button)view.findViewById(R.id.item_popupwindows_cancel);
		textView.setVisibility(View.GONE);
		delete_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				showDialog();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		pop.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 显示确定删除对话框
	 */
	private void showDialog(){

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// show() comes before setContentView on the window so the custom layout replaces the
		// dialog's default content.
		dialog.show();
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_layout);

		TextView title = (TextView) window.findViewById(R.id.title);
		TextView content = (TextView) window.findViewById(R.id.content);	
		View divider = window.findViewById(R.id.divider);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancel = (Button) window.findViewById(R.id.cancle);

		title.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
		content.setText(getString(R.string.hint_delete_friend));
		ok.setText(getString(R.string.delete));
		cancel.setText(getString(R.string.cancel));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Deletion runs on a worker thread because the SDK call blocks; screen updates
				// return through runOnUiThread.
				new Thread(new Runnable() {
					public void run() {
						try {
							EMClient.getInstance().contactManager().deleteContact(user_name);
							// The friend-and-group record is kept but saved with the friend flag
							// cleared, while the row in the plain contact table is removed.
							EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(user_name,getCurrentActivity().getUser_name());
							easeUser.setFriend(false);
							UserDaoFriendAndGroups.saveContact(easeUser,getCurrentActivity().getUser_name());
							UserDao.deleteContact(user_name, getCurrentActivity().getUser_name());
							CooperationDoctorDetailActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									setActivityResult();
								}
							});

						} catch (final HyphenateException e) {
							// Only SDK failures are caught; the message appears as a long toast
							// and the screen stays open.
							e.printStackTrace();
							CooperationDoctorDetailActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).start();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();				
			}
		});
	}

	/**
	 * 设置返回消息
	 */
	private void setActivityResult(){
		// When from is empty nothing happens and the screen stays open. From the chat screen with
		// chatType 1, or from SingleTurnGroupActivity, all collected activities are closed; with
		// chatType 2 only this screen returns OK. NewFriendActivity also gets the adapter position
		// back, and any other caller gets a plain OK.
		if(!StringUtils.isEmpty(from)){
			if("CooperationChatActivtiy".equals(from) && chatType == 1){
				ActivityCollector.finishAll();
			}else if("CooperationChatActivtiy".equals(from) && chatType == 2){
				setResult(RESULT_OK);
				finish();
			}else if("SingleTurnGroupActivity".equals(from)){
				ActivityCollector.finishAll();
			}else if("NewFriendActivity".equals(from)){
				Intent intent = new Intent();
				intent.putExtra("position", adapter_position);
				setResult(RESULT_OK, intent);
				finish();
			}else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private void initView() {
		doctor_head_img = (CircularImage) findViewById(R.id.doctor_head_img);
		doctor_speciality = (TextView) findViewById(R.id.doctor_speciality);
		practice_experience = (TextView) findViewById(R.id.practice_experience);
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		position = (TextView) findViewById(R.id.position);
		hospital = (TextView) findViewById(R.id.hospital);
		department = (TextView) findViewById(R.id.department);
		btn_add_send = (Button) findViewById(R.id.btn_add_send);
		scrollview_layout = (ScrollView) findViewById(R.id.scrollview_layout);
		no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
		// When offline at start, the retry panel replaces the content and a tap on it repeats
		// loadPersonalInfo; the content returns only when a later load succeeds.
		if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
			no_network_refresh.setVisibility(View.VISIBLE);
			scrollview_layout.setVisibility(View.GONE);
			no_network_refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					loadPersonalInfo();
				}
			});
		} else {
			no_network_refresh.setVisibility(View.GONE);
		}
	}


	/**
	 * 添加好友
	 *
	 * @param toAddUsername
	 */
	public void addContact(final String toAddUsername) {
		// Sends the SDK friend request, then a CMD message with action add_doctor_friend that
		// carries the greeting and the sender account, all on a worker thread. The success toast
		// appears only if both calls return; an exception from either step gives a failure toast
		// with its message appended.
		new Thread(new Runnable() {
			public void run() {
				try {
					String s = getResources().getString(R.string.Add_a_friend);
					EMClient.getInstance().contactManager().addContact(toAddUsername, s);
					EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
					cmdMsg.setChatType(EMMessage.ChatType.Chat);
					String action="add_doctor_friend";
					EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
					cmdMsg.setTo(toAddUsername);
					cmdMsg.setAttribute("message",s);
					cmdMsg.setAttribute("from",EMClient.getInstance().getCurrentUser());
					cmdMsg.addBody(cmdBody);
					EMClient.getInstance().chatManager().sendMessage(cmdMsg);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.hint_send_request), Toast.LENGTH_LONG).show();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), getResources().getString(
									R.string.Request_add_buddy_failure) + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	private void setData(final DoctorDetail userInfo) {
		EaseUser easeUser = new EaseUser(userInfo.getEasemob_account());
		easeUser.setNick(userInfo.getName());
		easeUser.setAvatar(userInfo.getAvatar_url());
		easeUser.setHospital(userInfo.getHospital());
		easeUser.setDepartment(userInfo.getDepartment());
		easeUser.setLevel(userInfo.getLevel());
		easeUser.setDescription(userInfo.getDescription());
		easeUser.setSpeciality(userInfo.getSpeciality());
		easeUser.setProject_url(userInfo.getProject_url());
		// The server account overrides the intent value, so all later lookups use what the server
		// returned.
		user_name = userInfo.getEasemob_account() == null ? "" : userInfo.getEasemob_account();
		doctorDetail = userInfo;
		//判断该用户是否为好友
		 boolean isFriend=false;
		 // Friend status comes only from the local store's flag, not from the server reply.
		 // saveContact then writes the fresh profile with that flag carried over.
		 EaseUser user=UserDaoFriendAndGroups.getEaseUser(user_name,getUser_name());
		 if(user!=null && user.isFriend()){
			 isFriend=true;
		 }
		easeUser.setFriend(isFriend);
		UserDaoFriendAndGroups.saveContact(easeUser,getCurrentActivity().getUser_name());
        setRightView(isFriend);
		//如果该医生不是自己，根据好友状态设置按钮文字
		if (!user_name.equals(EMClient.getInstance().getCurrentUser())){
			if(isFriend) {
				btn_add_send.setText(R.string.send_message);
			}else {
		    	btn_add_send.setText(R.string.add_as_friend);
			}
		}
		// A friend's tap opens CooperationChatActivity with userId set to the account. A
		// non-friend's tap first asks the server, and only a success of 0 goes on to addContact.
		if(isFriend) {
			btn_add_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent(getCurrentActivity(), CooperationChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("userId", doctorDetail.getEasemob_account());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}else {
			btn_add_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loadDoctorRequestAddInfo(userInfo.getId(),user_name);
				}
			});
		}
		//如果该医生是自己，按钮设置不可见
		if (!user_name.equals(EMClient.getInstance().getCurrentUser())){
			if (StringUtils.isEmpty(user_name)) {
				btn_add_send.setVisibility(View.GONE);
			} else {
				btn_add_send.setVisibility(View.VISIBLE);
			}
		}else {
			btn_add_send.setVisibility(View.GONE);
		}
		imageLoader.displayImage(doctor_head_img,
				userInfo.getAvatar_url(), null,
				R.drawable.default_user_photo);
		if (userInfo != null) {
			doctor_name.setText(userInfo.getName() != null ? userInfo.getName()
					: "");
			// The title becomes the trimmed name only when the name is non-empty; otherwise the
			// title is left alone.
			if(!StringUtils.isEmpty(userInfo.getName())){
				setTitleText(doctor_name.getText().toString().trim());
			}
			position.setText(userInfo.getLevel() != null ? userInfo.getLevel()
					: "");
			department.setText(userInfo.getDepartment() != null ? userInfo
					.getDepartment() : "");
			if (!StringUtils.isEmpty(userInfo.getDescription())) {
				practice_experience.setText(userInfo.getDescription());
			} else {
				practice_experience.setText(R.string.null_practice_experience);
			}
			// A blank or whitespace-only speciality shows a placeholder string, while a blank
			// hospital just clears the text.
			if (userInfo.getSpeciality() == null || "".equals(userInfo.getSpeciality().trim())) {
				doctor_speciality.setText(R.string.null_doctor_speciality);
			}else{
				doctor_speciality.setText(userInfo.getSpeciality());
			}
			if (userInfo.getHospital() == null || "".equals(userInfo.getHospital().trim())) {
				hospital.setText("");
			}else{
				hospital.setText(userInfo.getHospital());
			}
		}
	}

	/**
	 * 加载加好友信息
	 * 
	 */
	private void loadDoctorRequestAddInfo(final int request_and_doctor_id,
			final String userName) {
		// Server add-friend check. A success of 0 goes on with the SDK request; any other value
		// shows the server message.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult
							.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if (success == 0) {
						addContact(userName);
					} else {
						Toast.makeText(getCurrentActivity(),
								message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					// Only error code 101 produces a toast; other errors are silent.
					if (httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int cur_size, int total_size) {

			}

		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		// The doctor id is embedded in the path, and no JSON body is set for this request.
		httpSetting.setFunctionId("doctors/" + request_and_doctor_id
				+ "/request_add_friend");
		httpSetting
				.setUrl("https://service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	/**
	 * 加载个人信息
	 * 
	 */
	private void loadPersonalInfo() {
		// Picks one key in priority order: chat account, then card serial, then the id if it is
		// positive. When none applies, an empty JSON object is sent.
		JSONObject obj = new JSONObject();
		try {
			if (!StringUtils.isEmpty(user_name)) {
				obj.put("easemob_account", user_name);
			} else if (!StringUtils.isEmpty(busicard_sn)) {
				obj.put("busicard_sn", busicard_sn);
			} else if (doctor_id > 0) {
				obj.put("doctor_id", String.valueOf(doctor_id));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult
							.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if (success == 0) {
						// Success hides the offline panel, which matters when this load was a
						// retry from it.
						no_network_refresh.setVisibility(View.GONE);
						scrollview_layout.setVisibility(View.VISIBLE);
						JSONObjectProxy data = jsonObjectProxy
								.getJSONObjectOrNull("data");
						// A reply without data leaves the views empty and shows no message.
						if (data != null) {
							setData(new Gson().fromJson(data.toString(),
									DoctorDetail.class));
						}
					} else {
						Toast.makeText(getCurrentActivity(), 
								message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if(httpError!=null){
					if(httpError.getErrorCode()==101){
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int cur_size, int total_size) {

			}

		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("/doctors/friend_info");
		httpSetting
				.setUrl("https://service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpSetting.setJsonParams(obj.toString());
		httpTask.executes(httpSetting);

	}
	
	/**
	 * While the screen is stopped no contact events reach it; onRestart registers the listener
	 * again.
	 */
	@Override
	protected void onStop() {
		// 取消监听
		EMClient.getInstance().contactManager()
				.removeContactListener(myContactListener);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 重新注册好友监听
		EMClient.getInstance().contactManager().setContactListener(myContactListener);
	}

	/**
	 * 环信好友请求监听
	 *
	 */
	public class MyContactListener implements EMContactListener {

		@Override
		public void onContactAdded(String username) {

		}

		@Override
		public void onContactDeleted(final String username) {
			// This runs only when the deleted contact is the doctor shown. The button is rebound to
			// the server add-friend request.
			CooperationDoctorDetailActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (doctorDetail == null || !username.equals(user_name)) {
						return;
					}
					setRightView(false);
					btn_add_send.setText(R.string.add_as_friend);
					btn_add_send
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									loadDoctorRequestAddInfo(doctorDetail.getId(), username);
								}
							});
				}
			});
		}

		@Override
		public void onContactInvited(final String username, String reason) {


		}

		@Override
		public void onFriendRequestAccepted(final String username) {
			// 对方接受后更新联系人的好友状态
			CooperationDoctorDetailActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// The contact table is updated only when it already has the user. The button
					// and menu switch to friend mode for whichever account accepted, and chat
					// opens with that username.
					EaseUser easeUser = UserDao.getEaseUser(username, getCurrentActivity().getUser_name());
					if (easeUser != null) {
						UserDao.updateFriendState(easeUser.getUsername(),getCurrentActivity().getUser_name());
					}
					setRightView(true);
					btn_add_send.setText(R.string.send_message);
					btn_add_send
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											getCurrentActivity(),
											CooperationChatActivity.class);
									intent.putExtra("userId", username);
									startActivity(intent);
								}
							});
				}
			});
		}

		@Override
		public void onFriendRequestDeclined(final String username) {
			// Declines are only logged, with the account as the log tag.
			Log.d(username, username + " refused to your request");
		}
	}
}
