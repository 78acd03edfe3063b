/*
 * Runs the doctor app's five-tab home screen and keeps its local stores in step with the chat
 * client and the REST server. onCreate builds the tabs, starts the patient and group syncs,
 * registers four local broadcast receivers and logs in to chat. onResume runs the once-a-day
 * version, advert and profile checks and redraws the unread counts. The receivers turn chat
 * messages, command messages, group changes and contact changes into writes to the database
 * helpers, flags in the "androidClient" preferences and tab badges. Most HTTP helpers build an
 * HttpTask whose onEnd parses a success response, stores it and refreshes the affected page.
 */
package com.garlalin.doctor;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.garlalin.doctor.activity.AdvertActivity;
import com.garlalin.doctor.activity.ScheduleActivity;
import com.garlalin.doctor.activity.TelephoneBookingDetailsActivity;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.ImageInfo;
import com.garlalin.doctor.bean.LeaveMessage;
import com.garlalin.doctor.bean.OrderType;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.TotalProject;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstFileProp;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.GroupPatientDBHelper;
import com.garlalin.doctor.database.MessageBoardDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.PatientStatusDBHelper;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.UserDao;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.fragment.CooperationFragment;
import com.garlalin.doctor.fragment.DoctorGroupFragment;
import com.garlalin.doctor.fragment.MyFragment;
import com.garlalin.doctor.fragment.PatientsFragment;
import com.garlalin.doctor.fragment.ProjectFragment;
import com.garlalin.doctor.fragment.WorkbenchFragment;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.listener.OnlineRefreshLinstener;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.ApplicationUpgradeHelper;
import com.garlalin.doctor.tool.CommonUtils;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FrameActivity {
	/**
	 * Set in initReceiver. onDestroy uses it to unregister the same four receivers, so onDestroy
	 * depends on initReceiver having run in onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Becomes true only in the chat login's success callback and is never reset here. While it is
	 * false, every onResume calls login_em again.
	 */
	protected boolean em_login_success;

	/**
	 * Receives the broadcast for new chat messages and does nothing when the broadcast carries no
	 * message. Any sender that is neither a "p" account nor "admin" is handled as a cooperating
	 * doctor. When that doctor's profile is not stored yet, it is fetched first; otherwise the
	 * cooperation badge is redrawn at once.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("newMessageReceiver", "收到新消息");
			EMMessage message = intent.getParcelableExtra("message");
			if (message != null) {
				// 以p开头的账号为患者消息，admin为系统消息
				if (message.getFrom().startsWith("p")
						|| message.getFrom().equals("admin")) {
					// 患者或系统消息则更新未读数
					updateUnreadMsgCount(message.getFrom());
				} else {// 协同医生
					// Looks up the sender among the doctor profiles stored for the logged-in user.
					EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(
							message.getFrom(), getCurrentActivity()
									.getUser_name());
					if (easeUser == null) {// 数据库中没有查到该用户信息，则从网络查询
						// Called with kind 1 and accepted false, getDoctorInfo saves the profile
						// with the server's friend flag. It then redraws the cooperation badge, so
						// the label changes only once the profile exists.
						getDoctorInfo(message.getFrom(), 1, false);
					} else {
						updateUnreadCooperationLabel();
					}
				}
			}
		}
	};

	/**
	 * Receives command messages and dispatches on the body's action string. The whole handler sits
	 * in one try, so a missing message, a body of another type or any thrown exception is printed
	 * and ends that branch. Patient actions record a per-patient status flag and re-sync patients.
	 * Order and call actions refresh the schedule screens. Board, tweet, follow and alert actions
	 * keep counters and flags in the "androidClient" preferences.
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d("cmdMessageReceiver", "收到透传消息");
				EMMessage message = intent.getParcelableExtra("message");
				// A body that is not a command body throws ClassCastException here, which the
				// outer catch absorbs.
				EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message
						.getBody();
				final String action = cmdMsgBody.action();
				//透传消息
				if (action != null) {
					if ("unbind_doctor".equals(action)) {// 患者解除绑定
						Log.e("TAG", action);
						// Defaults to 0 when the attribute is missing; unbindPatients returns at
						// once for ids of 0 or less.
						int patient_id = message.getIntAttribute("patient_id",
								0);
						// The profile is reloaded first, the same way the bind branch reloads it
						// after storing.
						loadDoctorInfo();
						unbindPatients(patient_id);
					} else if ("bind_doctor".equals(action)) {// 患者绑定
						Log.e("TAG", action);
						int patient_id = message.getIntAttribute("patient_id",
								0);
						String patient_name = message.getStringAttribute(
								"name", "匿名");
						// Defaults to an empty string when missing, so a missing account still
						// passes the check below and patient_id > 0 is what decides.
						String easemob_account = message.getStringAttribute(
								"easemob_account", "");
						String avatar_url = message.getStringAttribute(
								"avatar_url", "");
						if (patient_id > 0 && easemob_account != null) {
							// 记录新绑定患者的提醒状态
							PatientStatusDBHelper.addPatientStatus(
									getUser_name(), patient_id, "new_status",
									"true", getCurrentActivity());
							// Builds a partial row from the command's attributes only. The full
							// row comes with the updatePatients call inside bindPatients.
							PatientInfo patient = new PatientInfo();
							patient.setUid(patient_id);
							patient.setName(patient_name);
							patient.setEasemob_account(easemob_account);
							patient.setAvatar_url(avatar_url);
							// updated_at takes the newest time already stored for this user, not
							// the current clock.
							patient.setUpdated_at(PatientDBHelper.getLastTime(
									getUser_name(), getCurrentActivity()));
							bindPatients(patient);
						}
						// Runs even when the id check fails, so the profile is reloaded for every
						// bind command.
						loadDoctorInfo();
					} else if ("update_profile".equals(action)) {// 患者档案变更
						// This and the following patient actions share one shape. Each writes a
						// named status flag set to "true" for the patient. It then starts a
						// patient sync only when a sync has already stored rows, meaning
						// getLastTime is above 0.
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "record_status", "true",
								getCurrentActivity());
						// A last time of 0 means no patients are stored for this user yet. In that
						// case only the flag is written and no incremental sync starts from here.
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_illness_discourse_opinion".equals(action)) {// 新意见
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "opinion_status", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_anamnesis".equals(action)) {// 新病历
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "case_status", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_record".equals(action)) {// 血糖记录
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "glucose_status", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_hypertension_record".equals(action)) {// 血压记录
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "pressure_status", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_blood_fat_record".equals(action)) {// 血脂记录提示
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "new_blood_fat_record", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("new_respirator_record".equals(action)) {// 呼吸机记录提示
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "new_respirator_record", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("update_medicine".equals(action)) {// 用药更新
						int patient_id = message.getIntAttribute("patient_id",
								0);
						PatientStatusDBHelper.addPatientStatus(getUser_name(),
								patient_id, "medication_plan_status", "true",
								getCurrentActivity());
						if (PatientDBHelper.getLastTime(getUser_name(),
								getCurrentActivity()) > 0) {
							updatePatients();
						}
					} else if ("cancel_call_order".equals(action)
							|| "new_call_order".equals(action)
							|| "new_booking".equals(action)
							|| "cancel_booking".equals(action)) {// 电话预约订单、视频预约订单的新建与取消
						// The schedule listeners, preferences and current fragment are touched on
						// the UI thread. The action is final so the Runnable can read it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Every listener registered in ScheduleActivity.msgListeners gets
								// the OrderType that matches the action. The final else covers
								// cancel_booking, the only one of the four actions left at that
								// point.
								if (ScheduleActivity.msgListeners != null
										&& ScheduleActivity.msgListeners.size() > 0) {
									for (int i = 0; i < ScheduleActivity.msgListeners
											.size(); i++) {
										if ("cancel_call_order".equals(action)) {
											ScheduleActivity.msgListeners
													.get(i)
													.onRefresh(
															OrderType.CANCEL_CALL_ORDER);
										} else if ("new_call_order"
												.equals(action)) {
											ScheduleActivity.msgListeners
													.get(i)
													.onRefresh(
															OrderType.NEW_CALL_ORDER);
										} else if ("new_booking"
												.equals(action)) {
											ScheduleActivity.msgListeners
													.get(i)
													.onRefresh(
															OrderType.NEW_BOOKING);
										} else {
											ScheduleActivity.msgListeners
													.get(i)
													.onRefresh(
															OrderType.CANCEL_BOOKING);
										}
									}
								}

								// With WorkbenchFragment shown, the flag is set and its onResume
								// is called directly so it redraws at once. Elsewhere
								// setStateController is called and the flag is stored;
								// refreshTabRedCircle also reads this flag on a later create.
								if (getCurrentFragment() instanceof WorkbenchFragment) {
									// The key is "schedule_item" plus the user id, so each
									// logged-in doctor keeps a separate flag.
									getSharedPreferences("androidClient", Context.MODE_PRIVATE)
											.edit()
											.putBoolean(
													"schedule_item"
															+ getUser_id(),
													true).commit();
									((WorkbenchFragment) getCurrentFragment())
											.onResume();
								} else {
									setStateController(1, 10 * 1000);
									getSharedPreferences("androidClient", Context.MODE_PRIVATE)
											.edit()
											.putBoolean(
													"schedule_item"
															+ getUser_id(),
													true).commit();
								}
							}
						});
					} else if ("end_call".equals(action)) {// 结束进行中的电话与视频
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An open TelephoneBookingDetailsActivity is refreshed and nothing
								// else happens. The schedule flag is written only when another
								// activity is in front.
								if (GarlalinDoctorApplication.getInstance()
										.getAhi().getCurrentActivity() instanceof TelephoneBookingDetailsActivity) {
									((TelephoneBookingDetailsActivity) GarlalinDoctorApplication
											.getInstance().getAhi()
											.getCurrentActivity()).refresh();
								} else {
									if (getCurrentFragment() instanceof WorkbenchFragment) {
										getSharedPreferences("androidClient", Context.MODE_PRIVATE)
												.edit().putBoolean(
														"schedule_item"
																+ getUser_id(),
														true).commit();
									} else {
										setStateController(1, 10 * 1000);
										getSharedPreferences("androidClient", Context.MODE_PRIVATE)
												.edit().putBoolean(
														"schedule_item"
																+ getUser_id(),
														true).commit();
									}
								}
							}
						});
					} else if ("new_invitation".equals(action)) {// 新邀请
						// Stays empty when the attribute is missing, because the exception from
						// the getter is swallowed.
						String message_content = "";
						try {
							message_content = message
									.getStringAttribute("message");
						} catch (HyphenateException e) {
						}
						// info is used below without a null check. With no local profile the
						// branch throws and ends in the outer catch.
						UserProfileInfo info = UserDBHelper.getUser(
								getCurrentActivity().getUser_name(),
								getCurrentActivity());
						long last_time = System.currentTimeMillis();
						// Builds a received text message from "admin" to the doctor's chat
						// account. It is flagged with is_invitation_message and saved, so it
						// appears in the system conversation.
						EMMessage system_message = EMMessage
								.createReceiveMessage(EMMessage.Type.TXT);
						system_message.setFrom("admin");
						system_message.setTo(info.getEasemob_account());
						system_message.setMsgId(UUID.randomUUID().toString());
						EMTextMessageBody txtBody = new EMTextMessageBody(
								message_content);
						// 设置消息body
						system_message.addBody(txtBody);
						system_message.setMsgTime(last_time);
						system_message
								.setAttribute("is_invitation_message", true);
						// 保存到本地和内存中
						EMClient.getInstance().chatManager()
								.saveMessage(system_message);
						// Passing true creates the admin conversation when it is missing, so
						// getLastMessage below has a conversation to read.
						EMConversation system_conversation = EMClient
								.getInstance()
								.chatManager()
								.getConversation("admin",
										EMConversation.EMConversationType.Chat, true);

						EMMessage lastMessage = system_conversation
								.getLastMessage();
						UserMsgSm item = new UserMsgSm();
						item.setEasemob_account("admin");
						item.setName("系统消息");
						item.setFail(0);
						item.setLastmessage(CommonUtils.getMessageDigest(
								lastMessage, getCurrentActivity()));
						// last_time is set twice. The second call leaves the clock value that was
						// taken before the message was built, the same value given to setMsgTime.
						item.setLast_time(lastMessage.getMsgTime());
						item.setUnread(system_conversation.getUnreadMsgCount());
						item.setLast_time(last_time);
						PatientLastDBHelper.updateLastUser(getCurrentActivity()
								.getUser_name(), item, getCurrentActivity());
						// Raises the stored clinic new message count by one, for example from 2 to
						// 3.
						UserDBHelper.updateClinicNewMsgNum(getUser_name(),
								info.getClinic_new_msg_num() + 1,
								getCurrentActivity());
						updateUnreadLabel();
						refreshFragment();
					} else if ("authenticate".equals(action)) {// 审核消息
						String message_content = "";
						try {
							message_content = message
									.getStringAttribute("message");
						} catch (HyphenateException e) {
						}
						UserProfileInfo user = UserDBHelper.getUser(
								getCurrentActivity().getUser_name(),
								getCurrentActivity());
						// Adds the text to the system conversation as if "admin" had sent it, then
						// reloads the profile.
						simulateSendSystemMsg(message_content, user);
						loadDoctorInfo();
					} else if ("tweet_notification".equals(action)) {// 新动态消息
						String tweet_notification_avatar_url = message
								.getStringAttribute("avatar_url", "");
						int tweet_notification_doctor_id = message
								.getIntAttribute("doctor_id", 0);
						// Stays 0 when the notifying doctor is the user, so the user's own posts
						// neither raise the counter nor call setStateController.
						int tweet_notification_num = 0;
						if (tweet_notification_doctor_id != getUser_id()) {
							// Example: a stored count of 2 becomes 3 and is saved together with
							// the sender's avatar URL under per-user keys. setStateController(3,
							// 3) is then called below.
							tweet_notification_num = getSharedPreferences(
									"androidClient", Context.MODE_PRIVATE).getInt(
									"tweet_notification_num_" + getUser_id(), 0) + 1;
							getSharedPreferences("androidClient", Context.MODE_PRIVATE)
									.edit()
									.putInt(
											"tweet_notification_num_"
													+ getUser_id(),
											tweet_notification_num).commit();
							getSharedPreferences("androidClient", Context.MODE_PRIVATE)
									.edit()
									.putString(
											"tweet_notification_avatar_url_"
													+ getUser_id(),
											tweet_notification_avatar_url)
									.commit();
						}
						if (tweet_notification_num > 0) {
							setStateController(3, tweet_notification_num);
						}
						refreshFragment();
					} else if ("doctor_follow".equals(action)) {// 关注
						loadDoctorInfo();
						// The per-user doctor_follow_ flag survives restarts; refreshTabRedCircle
						// reads it when the activity is created.
						getSharedPreferences("androidClient", Context.MODE_PRIVATE)
								.edit()
								.putBoolean("doctor_follow_" + getUser_id(),
										true).commit();
						// setStateController is skipped while MyFragment is the current page.
						if (!(getCurrentFragment() instanceof MyFragment)) {
							setStateController(4, 10 * 1000);
						}
					} else if ("doctor_unfollow".equals(action)) {// 取消关注
						loadDoctorInfo();
					} else if ("join_projects".equals(action)) {// 新加入项目
						// A shown ProjectFragment fetches its own data. Otherwise joinProjects
						// stores the project list without a progress bar.
						if (getCurrentFragment() instanceof ProjectFragment) {
							((ProjectFragment) getCurrentFragment())
									.updateData(false);
						} else {
							joinProjects(false);
						}
					} else if ("new_board_message".equals(action)) {// 新留言板信息
						// These attributes are read without defaults, so any missing one throws
						// HyphenateException. That skips the insert and the id list update, but
						// the counter below still grows.
						try {
							String status = message
									.getStringAttribute("status");
							int id = message.getIntAttribute("id");
							String nick_name = message
									.getStringAttribute("nickname");
							String thumburl = message
									.getStringAttribute("thumburl");
							// created_at is read as an int and widened to long.
							long created_at = message
									.getIntAttribute("created_at");
							String comment = message
									.getStringAttribute("comment");
							int patient_id = message
									.getIntAttribute("patient_id");

							LeaveMessage leaveMessage = new LeaveMessage();
							leaveMessage.setStatus(status);
							leaveMessage.setId(id);
							leaveMessage.setNickname(nick_name);
							leaveMessage.setThumburl(thumburl);
							leaveMessage.setCreated_at(created_at);
							leaveMessage.setComment(comment);
							leaveMessage.setPatient_id(patient_id);

							MessageBoardDBHelper.insertLastMessage(
									leaveMessage, getCurrentActivity(),
									getUser_id());

							// Unread ids are kept as one string, each id wrapped in commas.
							// Example: "" with id 7 becomes ",7,", and id 9 then gives ",7,,9,".
							// The delete branch searches for ",7," and removes it, leaving ",9,".
							String ids = getSharedPreferences("androidClient",
									Context.MODE_PRIVATE).getString(
									"unread_board_message_id_" + getUser_id(),
									"");
							getSharedPreferences("androidClient", Context.MODE_PRIVATE)
									.edit()
									.putString(
											"unread_board_message_id_"
													+ getUser_id(),
											ids + "," + id + ",").commit();
						} catch (HyphenateException e) {
							e.printStackTrace();
						}

						// The per-user unread board count grows by one for each new message, for
						// example from 4 to 5.
						int board_message_count = getSharedPreferences(
								"androidClient", Context.MODE_PRIVATE).getInt(
								"board_message_" + getUser_id(), 0) + 1;
						getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
								.putInt("board_message_" + getUser_id(),
										board_message_count).commit();

						updateUnreadLabel();
						refreshFragment();
					} else if ("delete_board_message".equals(action)) {// 删除留言板消息
						try {
							String status = message
									.getStringAttribute("status");
							int id = message.getIntAttribute("id");
							String nick_name = message
									.getStringAttribute("nickname");
							String thumburl = message
									.getStringAttribute("thumburl");
							long created_at = message
									.getIntAttribute("created_at");
							String comment = message
									.getStringAttribute("comment");
							int patient_id = message
									.getIntAttribute("patient_id");
							long deleted_at = message
									.getIntAttribute("deleted_at");

							LeaveMessage leaveMessage = new LeaveMessage();
							leaveMessage.setStatus(status);
							leaveMessage.setId(id);
							leaveMessage.setNickname(nick_name);
							leaveMessage.setThumburl(thumburl);
							leaveMessage.setCreated_at(created_at);
							leaveMessage.setComment(comment);
							leaveMessage.setPatient_id(patient_id);
							leaveMessage.setDeleted_at(deleted_at);

							String ids = getSharedPreferences("androidClient",
									Context.MODE_PRIVATE).getString(
									"unread_board_message_id_" + getUser_id(),
									"");
							// Only a message still in the unread list lowers the count and redraws
							// the page. Deleting a message that is already read changes nothing
							// here.
							if (ids.contains("," + id + ",")) {
								ids = ids.replace("," + id + ",", "");
								getSharedPreferences("androidClient", Context.MODE_PRIVATE)
										.edit()
										.putString(
												"unread_board_message_id_"
														+ getUser_id(), ids)
										.commit();

								// Example: a count of 5 becomes 4.
								int board_message_count = getSharedPreferences(
										"androidClient", Context.MODE_PRIVATE).getInt(
										"board_message_" + getUser_id(), 0) - 1;
								getSharedPreferences("androidClient", Context.MODE_PRIVATE)
										.edit()
										.putInt(
												"board_message_" + getUser_id(),
												board_message_count).commit();

								updateUnreadLabel();
								refreshFragment();
							}
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
					} else if ("new_board_message_reply".equals(action)
							|| "delete_board_message_reply".equals(action)) {// 新留言板回复消息
																				// /删除留言板回复消息
					} else if ("record_alert".equals(action)) {// 血糖血压提醒
						// With WorkbenchFragment shown, the per-user flag is set and the page
						// refreshed. Elsewhere setStateController is called and the flag is stored
						// for refreshTabRedCircle.
						if (getCurrentFragment() instanceof WorkbenchFragment) {
							getSharedPreferences("androidClient", Context.MODE_PRIVATE)
									.edit()
									.putBoolean("record_alert_" + getUser_id(),
											true).commit();
							refreshFragment();
						} else {
							setStateController(1, 10 * 1000);
							getSharedPreferences("androidClient", Context.MODE_PRIVATE)
									.edit()
									.putBoolean("record_alert_" + getUser_id(),
											true).commit();
						}
					} else if ("leave_group".equals(action)) {// 离开群聊
						try {
							// 删除此群组
							String groupId = message
									.getStringAttribute("groupId");
							String groupName = message
									.getStringAttribute("groupName");
							// Any other reason does nothing.
							int flag = message.getIntAttribute("reason");
							// For ON_USER_REMOVED and ON_GROUP_DESTROYED, a notice from
							// "cooperation-system" is posted into a chat with the current user.
							// The group's conversation is then deleted with its messages and the
							// cooperation badge redrawn.
							if (flag == ConstFileProp.ON_USER_REMOVED) {
								// 被移出群聊
								EMMessage msg = EMMessage
										.createReceiveMessage(EMMessage.Type.TXT);
								// The removal time comes from DateUtil. The group name is added to
								// the notice only when the attribute is not empty.
								String time = DateUtil
										.getCNYearMonthDayHMS(System
												.currentTimeMillis());
								if (!StringUtils.isEmpty(groupName)) {
									msg.addBody(new EMTextMessageBody("您于"
											+ time + "已被移除群聊" + groupName));
								} else {
									msg.addBody(new EMTextMessageBody("您于"
											+ time + "已被移除群聊"));
								}
								setMessageNotice(msg, EMMessage.ChatType.Chat,
										"cooperation-system", EMClient
												.getInstance()
												.getCurrentUser());
								// Passing true to deleteConversation also removes the stored
								// messages of the group.
								EMClient.getInstance().chatManager()
										.deleteConversation(groupId, true);
								updateUnreadCooperationLabel();
							} else if (ConstFileProp.ON_GROUP_DESTROYED == flag) {// 群聊已解散
								EMMessage msg = EMMessage
										.createReceiveMessage(EMMessage.Type.TXT);
								if (!StringUtils.isEmpty(groupName)) {
									msg.addBody(new EMTextMessageBody("群聊"
											+ groupName + "已解散"));
								} else {
									msg.addBody(new EMTextMessageBody("群聊已解散"));
								}
								setMessageNotice(msg, EMMessage.ChatType.Chat,
										"cooperation-system", EMClient
												.getInstance()
												.getCurrentUser());
								EMClient.getInstance().chatManager()
										.deleteConversation(groupId, true);
								updateUnreadCooperationLabel();
							}
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
					} else if ("add_doctor_friend".equals(action)) {// 添加好友
						try {
							// The inviter is taken from the "from" attribute, not from the message
							// sender.
							final String invitedUsername = message
									.getStringAttribute("from");
							// Any stored contact row for the inviter is deleted first.
							// getDoctorInfo with kind 0 then writes a fresh row and raises the new
							// friend notice.
							List<EaseUser> copy = UserDao.getAllContactList(getUser_name());
							for(EaseUser u: copy){//删除本地已有的该联系人，再从网络获取其最新信息
								if(u.getUsername().equals(invitedUsername)){
									UserDao.deleteContact(invitedUsername, getUser_name());
								}
							}
							getDoctorInfo(invitedUsername, 0, false);
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
					} else if ("on_friend_request_accepted".equals(action)) {
						// 先判断数据库是否有该人。
						EaseUser newFriendUser = UserDaoFriendAndGroups
								.getEaseUser(message.getFrom(), getUser_name());
						if (newFriendUser != null) {
							if (!newFriendUser.isFriend()) {
								// 获得该环信属性表中的用户是否是通讯录好友
								EaseUser easeUser = UserDao.getEaseUser(
										message.getFrom(),
										getCurrentActivity().getUser_name());
								if (easeUser != null) {
									if (!easeUser.isFriend()) {// 防止多次重复更新数据库
										UserDao.updateFriendState(
												newFriendUser.getUsername(),
												getUser_name());
									}
								}
								newFriendUser.setFriend(true);
								UserDaoFriendAndGroups.saveContact(
										newFriendUser, getCurrentActivity()
												.getUser_name());
								updateUnreadCooperationLabel();
							}
						} else {
							getDoctorInfo(message.getFrom(), 1, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Handles group changes. Being removed and group deletion both delete the conversation with
	 * its messages and redraw the cooperation badge. An accepted invitation refreshes the group
	 * from the server on a worker thread, fetches the unknown member profiles and posts an
	 * invitation notice into the group conversation.
	 */
	private BroadcastReceiver onGroupChangerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("on_group_destroy_members")) {// 被踢出群聊，或者群解散
				String groupIdDestroyed = intent
						.getStringExtra("groupIdDestroyed");
				String groupNameDestroyed = intent
						.getStringExtra("groupNameDestroyed");
				EMClient.getInstance().chatManager()
						.deleteConversation(groupIdDestroyed, true);
				updateUnreadCooperationLabel();
			} else if (action.equals("on_group_be_deleted")) {// 被删除了
				String groupId = intent.getStringExtra("groupIdDeleted");
				String groupName = intent.getStringExtra("groupNameDeleted");
				EMClient.getInstance().chatManager()
						.deleteConversation(groupId, true);
				updateUnreadCooperationLabel();
			} else if (action.equals("on_auto_accept_invitation_from_group")) {// 加入别人的群聊
																				// 要刷新
				final String groupId = intent.getStringExtra("groupId");

				final String inviter = intent.getStringExtra("inviter");
				// The server fetch runs on a new thread. The member lookup then goes back to the
				// UI thread even when the fetch failed, using whatever group data the client
				// already holds.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// 从服务器获取群信息
							EMClient.getInstance()
									.groupManager().getGroupFromServer(groupId,
											true);
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadGroupMembersInfo(groupId);
							}
						});
					}
				}).start();
				// The notice is built at once, without waiting for the group fetch. It names the
				// inviter by stored nickname, or uses a generic text when the inviter's profile is
				// not stored.
				String inviteText = getCurrentActivity().getString(
						R.string.Invite_you_to_join_a_group_chat);
				EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
				EaseUser inviterUser = UserDaoFriendAndGroups.getEaseUser(
						inviter, getUser_name());
				if (inviterUser != null) {
					String inviterName = inviterUser.getNick();
					msg.addBody(new EMTextMessageBody(inviterName + " " + inviteText));
				} else {
					msg.addBody(new EMTextMessageBody("您已经被邀请加入群聊"));
				}
				// The GroupChat type with the group id as recipient places the notice in the
				// group's conversation.
				setMessageNotice(msg, EMMessage.ChatType.GroupChat, inviter, groupId);
			}
		}
	};

	/**
	 * Turns a text message built in the app into a stored, sent-looking message. It sets the chat
	 * type, sender, recipient, a fresh UUID id, the current time and SUCCESS status, then saves
	 * the message to the chat store. ApplicationHelper then gets it for vibrateAndPlayTone and
	 * sendNotification. Callers add the body before calling.
	 */
	private void setMessageNotice(EMMessage msg, EMMessage.ChatType type, String from,
			String to) {
		msg.setChatType(type);
		msg.setFrom(from);
		msg.setTo(to);
		msg.setMsgId(UUID.randomUUID().toString());
		msg.setMsgTime(System.currentTimeMillis());
		msg.setStatus(EMMessage.Status.SUCCESS);
		// 保存到本地和内存中
		EMClient.getInstance().chatManager().saveMessage(msg);
		ApplicationHelper.getInstance().vibrateAndPlayTone(msg);
		ApplicationHelper.getInstance().sendNotification(msg); // 手机自有通知提醒
	}

	/**
	 * Handles contact changes. An invitation fetches the inviter and stores them as a new friend
	 * notice. A deletion removes the contact row, clears the friend flag on the kept profile and
	 * deletes the chat. An accepted request marks the doctor as a friend and posts a notice, or
	 * fetches the profile first when none is stored.
	 */
	private BroadcastReceiver onContactChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("on_contact_invited")) {// 收到好友邀请
				String invitedUsername = intent
						.getStringExtra("invitedUsername");
				getDoctorInfo(invitedUsername, 0, false);

			} else if (action.equals("on_contact_deleted")) {// 好友被删除
				String deleteUsername = intent.getStringExtra("deleteUsername");
				// The contact row is removed, while the profile in the friends-and-groups table
				// stays with friend set to false.
				UserDao.deleteContact(deleteUsername,
						getCurrentActivity().getUser_name());
				EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(
						deleteUsername, getCurrentActivity().getUser_name());
				if (easeUser != null) {
					easeUser.setFriend(false);
					UserDaoFriendAndGroups.saveContact(easeUser,
							getCurrentActivity().getUser_name());
				}
				try {
					// Blocks the thread running onReceive for one second before the conversation
					// and its messages are deleted. An interruption only prints the trace and
					// carries on.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				EMClient.getInstance().chatManager()
						.deleteConversation(deleteUsername, true);
				updateUnreadCooperationLabel();
			} else if (action.equals("on_friend_request_accepted")) {
				String acceptedUsername = intent
						.getStringExtra("acceptedUsername");
				EaseUser newFriendUser = UserDaoFriendAndGroups.getEaseUser(
						acceptedUsername, getUser_name());
				if (newFriendUser != null) {
					EaseUser easeUser = UserDao.getEaseUser(acceptedUsername,
							getUser_name());
					if (easeUser != null) {
						if (!easeUser.isFriend()) {// 防止多次重复更新数据库
							UserDao.updateFriendState(acceptedUsername,
									getUser_name());
						}
					}
					newFriendUser.setFriend(true);
					UserDaoFriendAndGroups.saveContact(newFriendUser,
							getUser_name());
					// The notice is a received message from the accepting doctor to the current
					// user, so it lands in their one-to-one chat.
					String accepted_msg = getCurrentActivity().getString(
							R.string.accepted_and_make_friend);
					EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
					msg.addBody(new EMTextMessageBody(accepted_msg));
					setMessageNotice(msg, EMMessage.ChatType.Chat, acceptedUsername,
							EMClient.getInstance().getCurrentUser());
					updateUnreadCooperationLabel();
				} else {
					getDoctorInfo(acceptedUsername, 1, true);
				}
			}
		}
	};

	/**
	 * The tabs are added before any sync can try to redraw them, and all four receivers are
	 * registered before the chat login starts. init_tag from the starting intent, 0 when absent,
	 * is passed on to commit in initNavigation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int initTag = getIntent().getIntExtra("init_tag", 0);
		initJpushStytle();
		initNavigation(initTag);
		updatePatients();
		updateGroups();// 更新小组信息
		initReceiver();
		login_em();
		loadOnLinePatientConsulting();
		// Restores the badge state saved in preferences by earlier command messages.
		refreshTabRedCircle();
		Log.d("MainActivity.onCreate", "execute");
	}

	@Override
	public void updateGroups() {
		// The newest stored group time becomes the since value; 0 on a first sync selects insert
		// instead of replace below.
		long last_time = GroupDBHelper.getLastTime(getUser_name(),
				 getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					if (jSONObjectProxy != null) {
						int success = jSONObjectProxy.getIntOrNull("success");
						if (success == 0) {
							JSONArrayPoxy data = jSONObjectProxy
									.getJSONArrayOrNull("data");
							if (data != null) {
								Gson gson = new Gson();
								List<GroupingInfo> list = gson.fromJson(
										data.toString(),
										new TypeToken<List<GroupingInfo>>() {
										}.getType());
								if (list != null && list.size() > 0) {
									// Rows are replaced when groups are already stored and
									// inserted on the first sync. The split at 100 items makes the
									// same call in both branches, so only last_time decides. An
									// empty list leaves the table unchanged.
									if (last_time > 0) {
										if (list.size() > 100) {
											GroupDBHelper.replaceGroups(
													getCurrentActivity()
															.getUser_name(),
													list,
													GarlalinDoctorApplication
															.getInstance());
										} else {
											GroupDBHelper.replaceGroups(
													getCurrentActivity()
															.getUser_name(),
													list,
													GarlalinDoctorApplication
															.getInstance());
										}
									} else {
										if (list.size() > 100) {
											GroupDBHelper.insertGroups(
													getCurrentActivity()
															.getUser_name(),
													list,
													GarlalinDoctorApplication
															.getInstance());
										} else {
											GroupDBHelper.insertGroups(
													getCurrentActivity()
															.getUser_name(),
													list,
													GarlalinDoctorApplication
															.getInstance());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 shows a toast; other errors end silently. Every request in
				// this class follows the same rule.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		// No progress bar, so the sync runs without any visible sign.
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("groups/list_with_doctors?since=" // 获取该时间之后的变化
				+ last_time);
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Registers all four receivers with LocalBroadcastManager, so only broadcasts sent inside this
	 * app reach them; onDestroy unregisters the same four.
	 */
	private void initReceiver() {
		// 注册消息接收BroadcastReceiver
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter newMessageIntentFilter = new IntentFilter(
				"new_message_refresh_action");
		broadcastManager.registerReceiver(newMessageReceiver,
				newMessageIntentFilter);
		// cmd消息
		IntentFilter cmdMessageIntentFilter = new IntentFilter(
				"cmd_message_refresh_action");
		broadcastManager.registerReceiver(cmdMessageReceiver,
				cmdMessageIntentFilter);
		// 群聊变动
		IntentFilter onGroupChangeFilter = new IntentFilter();
		onGroupChangeFilter.addAction("on_group_destroy_members");
		onGroupChangeFilter.addAction("on_group_be_deleted");// 房主删除了群
		onGroupChangeFilter.addAction("on_auto_accept_invitation_from_group");// 自动接受群邀请
		broadcastManager.registerReceiver(onGroupChangerReceiver,
				onGroupChangeFilter);
		// 好友变化
		IntentFilter onContactChangeFilter = new IntentFilter();
		onContactChangeFilter.addAction("on_contact_invited");
		onContactChangeFilter.addAction("on_contact_deleted");
		onContactChangeFilter.addAction("on_friend_request_accepted");
		broadcastManager.registerReceiver(onContactChangeReceiver,
				onContactChangeFilter);
		// Set last, once all four receivers are registered.
		ApplicationHelper.broadcastInited = true;
	}

	/**
	 * Both the bare keys and the per-user keys for schedule and record alerts lead to the same
	 * setStateController call. The follow flag and a positive tweet count each make their own
	 * call. Example: a tweet_notification_num_ value of 3 calls setStateController(3, 3).
	 */
	private void refreshTabRedCircle() {
		// restore the tabs' red circles from saved flags when main activity is
		// first loaded
		if (getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getBoolean("schedule_item", false)
				|| getSharedPreferences("androidClient", Context.MODE_PRIVATE)
						.getBoolean("record_alert_", false)
				|| getSharedPreferences("androidClient", Context.MODE_PRIVATE)
						.getBoolean("schedule_item" + getUser_id(), false)
				|| getSharedPreferences("androidClient", Context.MODE_PRIVATE)
						.getBoolean("record_alert_" + getUser_id(), false)) {
			setStateController(1, 10 * 1000);
		}

		if (getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getBoolean("doctor_follow_" + getUser_id(), false)) {
			setStateController(4, 10 * 1000);
		}
		int tweet_notification_num_circle = getSharedPreferences(
				"androidClient", Context.MODE_PRIVATE).getInt(
				"tweet_notification_num_" + getUser_id(), 0);
		if (tweet_notification_num_circle > 0) {
			setStateController(3, tweet_notification_num_circle);
		}

	}

	/**
	 * Registers a JPush notification style under builder id 101. It uses the launcher icon in the
	 * status bar, dismisses the notification when tapped and uses the default vibration, sound and
	 * lights.
	 */
	private void initJpushStytle() {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(
				this);
		builder.statusBarDrawable = R.drawable.ic_launcher;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		JPushInterface.setPushNotificationBuilder(101, builder);
	}

	/**
	 * Reuses fragments that the FragmentManager already holds under these tags, for example after
	 * the activity is recreated, and creates only the missing ones, so tabs are not duplicated.
	 * The tabs are added in the order patients, workbench, cooperation, doctor group, my. Only the
	 * doctor group tab passes true for needbackp.
	 */
	private void initNavigation(int initTag) {
		// 添加按钮
		// 优先使用已经存在的fragment
		String FRAG_PATIENT = "patient_frag";
		String FRAG_WORKBENCH = "workbench_frag";
		String FRAG_GROUP = "group_frag";
		String FRAG_COOPERATION = "cooperation_frag";
		String FRAG_MY = "my_frag";
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment patientsFragment = fragmentManager
				.findFragmentByTag(FRAG_PATIENT);
		if (patientsFragment == null) {
			patientsFragment = new PatientsFragment();
		}
		Fragment workbenchFragment = fragmentManager
				.findFragmentByTag(FRAG_WORKBENCH);
		if (workbenchFragment == null) {
			workbenchFragment = new WorkbenchFragment();
		}
		Fragment cooperationFragment = fragmentManager
				.findFragmentByTag(FRAG_COOPERATION);
		if (cooperationFragment == null) {
			cooperationFragment = new CooperationFragment();
		}
		Fragment doctorGroupFragment = fragmentManager
				.findFragmentByTag(FRAG_GROUP);
		if (doctorGroupFragment == null) {
			doctorGroupFragment = new DoctorGroupFragment();
		}
		Fragment myFragment = fragmentManager.findFragmentByTag(FRAG_MY);
		if (myFragment == null) {
			myFragment = new MyFragment();
		}
		setNavigation(R.string.patient, R.drawable.main_navigation_patient_n,
				R.drawable.main_navigation_patient_h, patientsFragment, FRAG_PATIENT,
				false, false);
		setNavigation(R.string.workbench,
				R.drawable.main_navigation_workbench_n,
				R.drawable.main_navigation_workbench_h, workbenchFragment,
				FRAG_WORKBENCH, false, false);
		setNavigation(R.string.cooperation,
				R.drawable.main_navigation_project_n,
				R.drawable.main_navigation_project_h, cooperationFragment,
				FRAG_COOPERATION, false, false);
		setNavigation(R.string.doctor_group,
				R.drawable.main_navigation_group_n,
				R.drawable.main_navigation_group_h, doctorGroupFragment,
				FRAG_GROUP, true, false);
		setNavigation(R.string.my, R.drawable.main_navigation_my_n,
				R.drawable.main_navigation_my_h, myFragment, FRAG_MY, false,
				false);
		commit(initTag);
	}

	/**
	 * Wraps the label, the normal and highlighted icons, and the fragment with its tag into
	 * FrameActivity's ButtonStyle and ButtonAction, then hands both to addTab.
	 */
	private void setNavigation(int stringId, int imageId, int h_imageId,
			Fragment fragmentp, String fragmentTagp, boolean needbackp,
			boolean highlightp) {
		ButtonStyle buttonStyle = new FrameActivity.ButtonStyle(
				getString(stringId), imageId, h_imageId);
		ButtonAction buttonAction = new FrameActivity.ButtonAction(fragmentp,
				fragmentTagp, needbackp, highlightp);
		addTab(buttonStyle, buttonAction);
	}

	@Override
	protected void onPause() {
		// JPush is told before the base class pauses; onResume calls it first as well.
		JPushInterface.onPause(this);
		super.onPause();
	}

	/**
	 * Each resume runs the daily checks and shows a pending advert. When the chat login has not
	 * succeeded, login_em is retried. The counts are redrawn at once from local data either way,
	 * and again by the login callback once it succeeds.
	 */
	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
		checkUpdated();
		checkUpdatedPersonInfo();
		popUpAd();
		if (em_login_success) {
			updateMessageAndUnreadNum();
		} else {
			login_em();
			updateMessageAndUnreadNum();
		}
	}

	/**
	 * Redraws the recent conversations, the patients badge, the cooperation badge and the new
	 * friend notice, all from local data.
	 */
	public void updateMessageAndUnreadNum() {
		updateLastMessage();
		updateUnreadLabel();
		updateUnreadCooperationLabel();
		updateNewFriendRedCircle();
	}

	@Override
	protected void onDestroy() {
		// The receivers are unregistered before the base onDestroy runs. The upgrade helper's
		// static dialog reference is cleared after it.
		broadcastManager.unregisterReceiver(newMessageReceiver);
		broadcastManager.unregisterReceiver(cmdMessageReceiver);
		broadcastManager.unregisterReceiver(onGroupChangerReceiver);
		broadcastManager.unregisterReceiver(onContactChangeReceiver);
		super.onDestroy();
		ApplicationUpgradeHelper.alertDialog = null;
	}

	private void popUpAd() {
		// Acts only while ad_popup_flag is set, and clears the flag whether or not an advert
		// opens, so each raising of the flag gives one check.
		Boolean popUp = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).getBoolean("ad_popup_flag", false);
		if (popUp) {
			long ad_time = getSharedPreferences("androidClient",
					Context.MODE_PRIVATE).getLong("ad_time", 0);
			// Whole minutes since ad_time, truncated. Example: ad_time 10:00 and now 10:29:59 give
			// 29, so no advert; at 10:30 the result is 30 and the stored adverts are queried. A
			// missing ad_time of 0 always passes.
			Boolean isExceedThirtyMinutes = ((System.currentTimeMillis() - ad_time) / 1000 / 60 >= 30 ? true
					: false);
			if (isExceedThirtyMinutes) {
				// The advert screen opens only when at least one cycle_splash_ad is stored for the
				// current user id.
				AdvertInfo info = new AdvertInfo();
				info.setType("cycle_splash_ad");
				info.setUser_id(getUser_id());
				List<AdvertInfo> infos = AdvertDBHelper.query(
						MainActivity.this, info);
				if (infos != null && infos.size() > 0) {
					Intent intent = new Intent(getCurrentActivity(),
							AdvertActivity.class);
					startActivity(intent);
				}
			}
			getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
					.putBoolean("ad_popup_flag", false).commit();
		}
	}

	/**
	 * 获取今天零点的时间戳
	 * 
	 * @return 今天零点的毫秒时间戳
	 */
	public long getTimesmorning() {
		// Uses the device's default time zone. Example: at 15:42:10.500 it returns today's
		// 00:00:00.000 in milliseconds. The daily checks compare their stored stamps with this
		// value, so any stamp from yesterday counts as old.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private void checkUpdated() {
		long software_update = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).getLong("software_update", 0);
		final long morning_time = getTimesmorning();
		// Adverts are fetched whenever the stored advert user id differs from the current user,
		// whatever the date. For the same user they are fetched only when the stamp is older than
		// today's midnight.
		int last_update_user_id = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).getInt("ad_update_user_id", 0);
		if (last_update_user_id == getUser_id()) {
			if (software_update < morning_time) {
				getAdvert();
			}
		} else if (last_update_user_id != getUser_id()) {
			getAdvert();
		}
		// this part for check ver
		if (software_update < morning_time) {
			updateVersion();
		}
	}

	private void checkUpdatedPersonInfo() {
		long person_info_update = getSharedPreferences("androidClient",
				Context.MODE_PRIVATE).getLong("person_info_update", 0);
		final long morning_time = getTimesmorning();
		// Once a day: a person_info_update stamp from before today's midnight triggers
		// loadDoctorInfo, which writes a new stamp on success.
		if (person_info_update < morning_time) {
			loadDoctorInfo();
		}
	}

	/**
	 * Fetches the current adverts and brings the stored adverts and their cached images for this
	 * user in line with them.
	 */
	private void getAdvert() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null) {
						if (httpResult.getJsonObject() != null) {
							JSONObjectProxy jSONObjectProxy = httpResult
									.getJsonObject();
							int success = jSONObjectProxy
									.getIntOrNull("success");
							jSONObjectProxy.getStringOrNull("message");
							JSONArrayPoxy data = jSONObjectProxy
									.getJSONArrayOrNull("data");
							if (success == 0) {
								if (!StringUtils.isEmpty(data)) {
									Gson gson = new Gson();
									List<AdvertInfo> newInfos = gson.fromJson(
											data.toString(),
											new TypeToken<List<AdvertInfo>>() {
											}.getType());
									List<AdvertInfo> oldInfos = AdvertDBHelper
											.queryUserInfos(
													getCurrentActivity(),
													getUser_id());
									if (newInfos != null && newInfos.size() > 0) {
										// 删除已不再使用的广告图片
										oldInfos.removeAll(newInfos);
										if (oldInfos.size() > 0) {
											for (AdvertInfo oldInfo : oldInfos) {
												ImageInfo image = new ImageInfo(
														oldInfo.getImage_url());
												image.setType(-1);
												String imageDir = FileService
														.getExternalImageDirectory(
																image)
														.getPath()
														+ "/"
														+ image.getName();
												FileService
														.deleteSubFile(imageDir);
											}

										}
										// Each new advert is tagged with the current user id
										// before insert, and popUpAd's query depends on that.
										for (int i = 0; i < newInfos.size(); i++) {
											newInfos.get(i).setUser_id(
													getUser_id());
										}
										AdvertDBHelper.insert(newInfos,
												getCurrentActivity());
									} else if (newInfos != null
											&& newInfos.size() == 0) {
										for (AdvertInfo oldInfo : oldInfos) {
											ImageInfo image = new ImageInfo(
													oldInfo.getImage_url());
											image.setType(-1);
											String imageDir = FileService
													.getExternalImageDirectory(
															image).getPath()
													+ "/" + image.getName();
											FileService.deleteSubFile(imageDir);
										}
										AdvertDBHelper
												.deleteAll(getCurrentActivity());
									}
									// The user stamp is written after any successful response with
									// data. From then on checkUpdated uses the date rule for this
									// user.
									getSharedPreferences("androidClient",
											Context.MODE_PRIVATE)
											.edit()
											.putInt("ad_update_user_id",
													getUser_id()).commit();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("ads/new");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Fetches the project list and stores it with insertAllProjects for the current user. isShow
	 * controls the progress bar, and a response whose success is not 0 shows the server's message
	 * as a toast. This request uses execute, while the other requests here use executes.
	 */
	private void joinProjects(final boolean isShow) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null) {
						if (httpResult.getJsonObject() != null) {
							JSONObjectProxy jsonObjectProxy = httpResult
									.getJsonObject();
							int success = jsonObjectProxy
									.getIntOrNull("success");
							String message = jsonObjectProxy
									.getStringOrNull("message");
							if (success == 0) {
								JSONObjectProxy data = jsonObjectProxy
										.getJSONObjectOrNull("data");
								if (data != null) {
									Gson gson = new Gson();
									TotalProject infos = gson.fromJson(
											data.toString(),
											new TypeToken<TotalProject>() {
											}.getType());
									if (infos != null) {
										ProjectDBHelper.insertAllProjects(
												infos,
												getCurrentActivity(),
												getCurrentActivity()
														.getUser_id());
									}
								}
							} else {
								Toast.makeText(getCurrentActivity(), message,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		httpTask.setShow_progressbar(isShow);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("projects");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.execute(httpSetting);
	}

	/**
	 * Asks the server for the latest Android version. It passes version, url, changelog and
	 * is_force, together with the installed version name, to ApplicationUpgradeHelper.tryUpgrade.
	 */
	private void updateVersion() {
		HttpTask httpTask = new HttpTask(this) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null) {
						if (httpResult.getJsonObject() != null) {
							JSONObjectProxy jSONObjectProxy = httpResult
									.getJsonObject();
							int success = jSONObjectProxy
									.getIntOrNull("success");
							if (success == 0) {
								// software_update is stamped as soon as success is 0, before the
								// data is read, so a response without data still counts as today's
								// check.
								getSharedPreferences("androidClient",
										Context.MODE_PRIVATE)
										.edit()
										.putLong("software_update",
												System.currentTimeMillis())
										.commit();
								JSONObjectProxy data = jSONObjectProxy
										.getJSONObjectOrNull("data");
								if (data != null) {
									String newVersion = data
											.getStringOrNull("version");
									String url = data.getStringOrNull("url");
									String changelog = data
											.getStringOrNull("changelog");
									Boolean is_force = data
											.getBooleanOrNull("is_force");
									String oldVersion = SystemUtil
											.getSoftwareVersionName(MainActivity.this);
									ApplicationUpgradeHelper.tryUpgrade(MainActivity.this, newVersion,
											oldVersion, url, changelog,
											is_force);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("version?platform=android");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the fragment currently shown, after the base class handles
		// it.
		getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}

	private void login_em() {
		// 环信登录
		try {
			// The stored profile supplies the chat account and password. Before the login, the
			// push alias is set to doctor_prd_ plus the user id. A missing profile throws, the
			// catch prints it, and no login happens.
			final UserProfileInfo doctor = UserDBHelper.getUser(getUser_name(),
					MainActivity.this);
			/********** Jpush注册 **********/
			JPushInterface.setAlias(getCurrentActivity(), "doctor_prd_"
					+ getUser_id(), null);
			Log.d("环信连接聊天服务器状态",
					EMClient.getInstance().isConnected() ? "连接" : "连接断开");
			Log.d("环信登录状态", EMClient.getInstance().isLoggedInBefore() ? "已登录"
					: "退出登录");
			// A login is tried only when both the account and the password are non-empty;
			// otherwise the flag stays false and onResume tries again.
			if (!TextUtils.isEmpty(doctor.getEasemob_account())
					&& !TextUtils.isEmpty(doctor.getEasemob_password())) {
				EMClient.getInstance().login(doctor.getEasemob_account(),
						doctor.getEasemob_password(), new EMCallBack() {

							@Override
							public void onSuccess() {
								// The flag is set on the callback's thread, before groups and
								// conversations are loaded into memory.
								em_login_success = true;

								EMClient.getInstance().groupManager()
										.loadAllGroups();
								EMClient.getInstance().chatManager()
										.loadAllConversations();
								// Runs on the callback thread, outside runOnUiThread;
								// loadContactList posts its own request back to the UI thread.
								loadContactList();// 更新好友信息
								Log.d("LoginActivity", "登录聊天服务器成功！");
								// The redraws that touch the fragments run on the UI thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// 刷新最后一条消息和未读数
										updateLastMessage();
										updateUnreadLabel();
										updateUnreadCooperationLabel();
										updateNewFriendRedCircle();
									}
								});
							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(int code, String message) {
								// Failure is only logged; em_login_success stays false, so the
								// next onResume retries.
								Log.d("LoginActivity", "登录聊天服务器失败！");
							}

						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Patients changed since the newest locally stored time are fetched and stored; 0 means
	 * nothing is stored yet, so the rows are inserted rather than replaced. The patients tab is
	 * then redrawn from the local tables.
	 */
	private void updatePatients() {
		// Read before the request and kept for onEnd, so the insert-or-replace choice follows the
		// table state from when the request began.
		final long last_time = PatientDBHelper.getLastTime(getUser_name(),
				getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						if (success == 0) {
							JSONArrayPoxy data = jSONObjectProxy
									.getJSONArrayOrNull("data");
							if (data != null) {
								Gson gson = new Gson();
								List<PatientInfo> list = gson.fromJson(
										data.toString(),
										new TypeToken<List<PatientInfo>>() {
										}.getType());
								if (list != null && list.size() > 0) {
									if (last_time > 0) {
										PatientDBHelper.replacePatients(
												getUser_name(), list,
												GarlalinDoctorApplication
														.getInstance());
									} else {
										PatientDBHelper.insertPatients(
												getUser_name(), list,
												GarlalinDoctorApplication
														.getInstance());
									}
									// Renamed patients show their new name in the recent
									// conversations too.
									PatientLastDBHelper.refreshName(list,
											GarlalinDoctorApplication
													.getInstance());
								}
								// Runs whenever data is present, also for an empty list.
								refreshPatientsPage();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("patients?since=" + last_time);
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Redraws the messages and patients pages of the first tab, if they are built.
	 */
	private void refreshPatientsPage() {
		Fragment fragment = getTabFragment(0);
		// getView() is null before the fragment has built its view, so an unbuilt page is skipped.
		if (fragment instanceof PatientsFragment && fragment.getView() != null) {
			((PatientsFragment) fragment).refreshUI();
		}
	}

	/**
	 * Reloads the doctor's own profile into the local user table and stamps person_info_update,
	 * so the daily check in onResume skips it until tomorrow.
	 */
	private void loadDoctorInfo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						JSONObjectProxy data = jSONObjectProxy
								.getJSONObjectOrNull("data");
						// Both success 0 and a data object are needed. Otherwise neither the table
						// nor the stamp changes, and a later resume tries again while the stamp is
						// older than today.
						if (success == 0 && data != null) {
							UserProfileInfo info = new Gson().fromJson(
									data.toString(), UserProfileInfo.class);
							if (info != null) {
								UserDBHelper.updateUser(info, getCurrentActivity());
								getSharedPreferences("androidClient",
										Context.MODE_PRIVATE)
										.edit()
										.putLong("person_info_update",
												System.currentTimeMillis())
										.commit();
								refreshFragment();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/current");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Fetches a doctor by IM account and stores the profile among the doctors the user chats
	 * with. kind 0: a friend invitation, also kept in the invitation list and flagged as a new
	 * friend notice. kind 1: a doctor not yet stored who messaged the user; accepted marks the
	 * doctor as a friend who has just accepted the user's request.
	 */
	private void getDoctorInfo(final String easemobAccount, final int kind,
			final boolean accepted) {
		JSONObject params = new JSONObject();
		// A JSON error leaves params without the account, and the request is still sent.
		try {
			params.put("easemob_account", easemobAccount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						JSONObjectProxy data = jSONObjectProxy
								.getJSONObjectOrNull("data");
						if (success == 0 && data != null) {
							DoctorDetail doctor = new Gson().fromJson(
									data.toString(), DoctorDetail.class);
							EaseUser easeUser = toEaseUser(easemobAccount, doctor);
							if (kind == 0) {
								// kind 0 writes the profile to both the contact table and the
								// friends-and-groups table. The new_friend_notice flag is keyed by
								// user name, not user id.
								UserDao.saveContact(easeUser, getUser_name());
								UserDaoFriendAndGroups.saveContact(easeUser,
										getUser_name());
								getSharedPreferences("androidClient", Context.MODE_PRIVATE)
										.edit()
										.putBoolean(
												"new_friend_notice"
														+ getUser_name(), true)
										.commit();
								updateNewFriendRedCircle();
							} else if (accepted) {
								easeUser.setFriend(true);
								UserDaoFriendAndGroups.saveContact(easeUser,
										getUser_name());
								EaseUser invited = UserDao.getEaseUser(
										easemobAccount, getUser_name());
								// The contact row is updated only when it exists and is not yet a
								// friend, so a repeated acceptance does not write it again.
								if (invited != null && !invited.isFriend()) {
									UserDao.updateFriendState(easemobAccount,
											getUser_name());
								}
								EMMessage msg = EMMessage
										.createReceiveMessage(EMMessage.Type.TXT);
								msg.addBody(new EMTextMessageBody(getString(
										R.string.accepted_and_make_friend)));
								setMessageNotice(msg, EMMessage.ChatType.Chat,
										easemobAccount, EMClient.getInstance()
												.getCurrentUser());
								updateUnreadCooperationLabel();
							} else {
								UserDaoFriendAndGroups.saveContact(easeUser,
										getUser_name());
								updateUnreadCooperationLabel();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("/doctors/friend_info");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setJsonParams(params.toString());
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/**
	 * Copies the profile fields into an EaseUser keyed by the chat account. The friend flag comes
	 * from the server, and callers may overwrite it.
	 */
	private EaseUser toEaseUser(String easemobAccount, DoctorDetail doctor) {
		EaseUser easeUser = new EaseUser(easemobAccount);
		easeUser.setNick(doctor.getName());
		easeUser.setAvatar(doctor.getAvatar_url());
		easeUser.setHospital(doctor.getHospital());
		easeUser.setDepartment(doctor.getDepartment());
		easeUser.setLevel(doctor.getLevel());
		easeUser.setDescription(doctor.getDescription());
		easeUser.setSpeciality(doctor.getSpeciality());
		easeUser.setFriend(doctor.isFriend());
		easeUser.setProject_url(doctor.getProject_url());
		return easeUser;
	}

	/**
	 * Stores a patient who has just bound this doctor, then syncs the patients, which brings
	 * its whole row (service level included) and shows it in the patient list.
	 */
	private void bindPatients(PatientInfo patient) {
		PatientDBHelper.insertOrUpdatePatient(getUser_name(), patient,
				getCurrentActivity());
		updatePatients();
	}

	/**
	 * Removes a patient who unbound this doctor: the chat conversation, the recent-message
	 * entry, the patient row and the group memberships, then redraws the badge and the lists.
	 */
	private void unbindPatients(int patient_id) {
		// Ids of 0 or less, such as the default when the attribute was missing, are ignored, and
		// so is a patient that is not stored locally.
		if (patient_id <= 0) {
			return;
		}
		PatientInfo patient = PatientDBHelper.getPatient(getUser_name(),
				patient_id, getCurrentActivity());
		if (patient == null) {
			return;
		}
		// Without a chat account only the database rows are removed.
		if (patient.getEasemob_account() != null) {
			EMClient.getInstance().chatManager()
					.deleteConversation(patient.getEasemob_account(), true);
			PatientLastDBHelper.deleteMessage(getUser_name(),
					patient.getEasemob_account(), getCurrentActivity());
		}
		PatientDBHelper.deletePatient(getUser_name(), patient,
				getCurrentActivity());
		GroupPatientDBHelper.deleteRelationship(getUser_name(), patient_id,
				getCurrentActivity());
		updateUnreadLabel();
		refreshPatientsPage();
	}

	/**
	 * Syncs the friend list with the IM client's contacts: stored friends no longer among them
	 * lose the friend flag (their profiles stay for group chats), stored contacts become friends,
	 * and the profiles not stored yet are fetched and stored as friends.
	 */
	private void loadContactList() {
		List<String> contacts;
		// getAllContactsFromServer runs on whatever thread calls this method. A failure ends the
		// sync with nothing changed.
		try {
			contacts = EMClient.getInstance().contactManager()
					.getAllContactsFromServer();
		} catch (HyphenateException e) {
			e.printStackTrace();
			return;
		}
		Map<String, EaseUser> oldFriends = UserDaoFriendAndGroups
				.getContactList(getUser_name());
		if (oldFriends != null) {
			for (EaseUser old : oldFriends.values()) {
				// Example: server contacts a and b, with stored friends a and c. c loses the
				// friend flag and a is left alone. b, which is not stored at all, is fetched
				// below.
				if (!contacts.contains(old.getUsername())) {
					old.setFriend(false);
					UserDaoFriendAndGroups.saveContact(old, getUser_name());
				}
			}
		}
		final JSONArray unknown = new JSONArray();
		for (String contact : contacts) {
			EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(contact,
					getUser_name());
			if (easeUser == null) {
				unknown.put(contact);
			} else if (!easeUser.isFriend()) {
				easeUser.setFriend(true);
				UserDaoFriendAndGroups.saveContact(easeUser, getUser_name());
			}
		}
		// The profile fetch starts on the UI thread. With no unknown accounts it only redraws the
		// badge.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadDoctorProfiles(unknown, true);
			}
		});
	}

	/**
	 * Fetches the profiles of a group's members that are not stored yet, so the group chat can
	 * show their names and avatars.
	 */
	private void loadGroupMembersInfo(String groupId) {
		EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
		// A group the client does not hold only redraws the badge.
		if (group == null) {
			updateUnreadCooperationLabel();
			return;
		}
		List<String> members = new ArrayList<String>();
		if (group.getOwner() != null) {
			members.add(group.getOwner());
		}
		if (group.getMembers() != null) {
			members.addAll(group.getMembers());
		}
		String me = EMClient.getInstance().getCurrentUser();
		JSONArray unknown = new JSONArray();
		for (String member : members) {
			// Example: owner o stored and members [me, x] with x unknown give [x]. The current
			// user is always skipped, whether stored or not.
			if (!member.equals(me)
					&& UserDaoFriendAndGroups.getEaseUser(member, getUser_name()) == null) {
				unknown.put(member);
			}
		}
		// friend false, so these profiles keep the server's friend flag.
		loadDoctorProfiles(unknown, false);
	}

	/**
	 * Fetches the profiles of the given IM accounts in one call ("批量查询医生信息") and stores them,
	 * as friends when friend is true.
	 */
	private void loadDoctorProfiles(JSONArray unknown, final boolean friend) {
		// An empty list sends no request and only redraws the badge.
		if (unknown.length() == 0) {
			updateUnreadCooperationLabel();
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("easemob_accounts", unknown);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						if (success == 0 && data != null) {
							List<DoctorDetail> doctors = new Gson().fromJson(
									data.toString(),
									new TypeToken<List<DoctorDetail>>() {
									}.getType());
							if (doctors != null) {
								for (DoctorDetail doctor : doctors) {
									// Entries without a chat account are skipped, since the
									// EaseUser is built from that account.
									if (doctor.getEasemob_account() != null) {
										EaseUser easeUser = toEaseUser(
												doctor.getEasemob_account(), doctor);
										if (friend) {
											easeUser.setFriend(true);
										}
										UserDaoFriendAndGroups.saveContact(easeUser,
												getUser_name());
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Outside the try, so the badge is redrawn after any response, whether parsed or
				// not; onError does not redraw it.
				updateUnreadCooperationLabel();
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/friend_infos");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setJsonParams(params.toString());
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/**
	 * Fetches the online consultations in progress and stores each patient in the recent
	 * conversations as "online" (the row keeps its last message), then tells the registered
	 * lists to reload.
	 */
	private void loadOnLinePatientConsulting() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				try {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						// Only rows in the response are written and no row is removed here, so an
						// empty list changes nothing.
						if (success == 0 && data != null && data.length() > 0) {
							ArrayList<UserMsgSm> users = new ArrayList<UserMsgSm>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject order = (JSONObject) data.get(i);
								String easemob_account = order
										.optString("easemob_account", null);
								if (easemob_account == null) {
									continue;
								}
								// An existing recent row is reused, which keeps its last message,
								// time and unread count. Only id, name, avatar, will_end_at and
								// the "online" type are overwritten.
								UserMsgSm user = PatientLastDBHelper.getLastUser(
										getUser_name(), easemob_account,
										getCurrentActivity());
								if (user == null) {
									user = new UserMsgSm();
									user.setEasemob_account(easemob_account);
								}
								user.setId(order.optInt("id"));
								user.setName(order.optString("name"));
								user.setAvatar_url(order.optString("avatar_url"));
								user.setWill_end_at(order.optLong("will_end_at"));
								user.setMsg_type("online");
								users.add(user);
							}
							PatientLastDBHelper.updateLastUsers(getUser_name(),
									users, getCurrentActivity());
							// Listeners are told once, after the whole batch is written.
							notifyRecentListChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("im_orders/air_flows?state=consulting");
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * The recent conversation lists (registered OnlineRefreshLinstener screens) reload from the
	 * local table.
	 */
	private void notifyRecentListChanged() {
		// Iterates over a copy, so a listener that registers or unregisters during onRefresh does
		// not disturb the loop.
		List<OnlineRefreshLinstener> listeners = new ArrayList<OnlineRefreshLinstener>(
				OnlineRefreshLinstener.msgListeners);
		for (OnlineRefreshLinstener listener : listeners) {
			listener.onRefresh(true);
		}
	}

	/**
	 * Writes the last message, time, send state and unread count of every patient and system
	 * conversation with unread messages into the recent conversations, then redraws them.
	 */
	private void updateLastMessage() {
		Map<String, EMConversation> conversations = EMClient.getInstance()
				.chatManager().getAllConversations();
		List<EMConversation> unread = new ArrayList<EMConversation>();
		// Only the collecting happens under the map's lock; the database writes run after it is
		// released.
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				String id = conversation.conversationId();
				// Conversations with no unread messages are not rewritten, so their rows keep what
				// was saved before. The filter matches the patient and system rule in
				// newMessageReceiver.
				if (conversation.getUnreadMsgCount() > 0 && id != null
						&& (id.startsWith("p") || id.equals("admin"))) {
					unread.add(conversation);
				}
			}
		}
		for (EMConversation conversation : unread) {
			saveLastMessage(conversation);
		}
		notifyRecentListChanged();
	}

	/**
	 * One row of the recent conversations from a patient or system conversation. A patient not
	 * in the local patient list keeps what its row already holds (an online consultation), or
	 * gets a new "online" row whose name a later refresh fills in.
	 */
	private void saveLastMessage(EMConversation conversation) {
		// A conversation without any message writes nothing.
		EMMessage lastMessage = conversation.getLastMessage();
		if (lastMessage == null) {
			return;
		}
		String account = conversation.conversationId();
		UserMsgSm item = new UserMsgSm();
		item.setEasemob_account(account);
		if ("admin".equals(account)) {
			item.setName("系统消息");
		} else {
			// A stored patient gives the id, name and avatar; msg_type is left unset on this new
			// item.
			PatientInfo patient = PatientDBHelper.getPatient(getUser_name(),
					account, getCurrentActivity());
			if (patient != null) {
				item.setId(patient.getUid());
				item.setName(patient.getName());
				item.setAvatar_url(patient.getAvatar_url());
			} else {
				UserMsgSm stored = PatientLastDBHelper.getLastUser(
						getUser_name(), account, getCurrentActivity());
				if (stored != null) {
					// The stored row is reused whole, so its type, name and end time stay and only
					// the message fields below change.
					item = stored;
				} else {
					item.setMsg_type("online");
				}
			}
		}
		item.setLastmessage(CommonUtils.getMessageDigest(lastMessage,
				getCurrentActivity()));
		item.setLast_time(lastMessage.getMsgTime());
		// Fail code: 1 sent and failed, 2 still sending, 0 sent, 3 received.
		if (lastMessage.direct() == EMMessage.Direct.SEND
				&& lastMessage.status() == EMMessage.Status.FAIL) {
			item.setFail(1);
		} else if (lastMessage.direct() == EMMessage.Direct.SEND
				&& lastMessage.status() == EMMessage.Status.INPROGRESS) {
			item.setFail(2);
		} else if (lastMessage.direct() == EMMessage.Direct.SEND) {
			item.setFail(0);
		} else {
			item.setFail(3);
		}
		// The row's unread count is taken from the conversation.
		item.setUnread(conversation.getUnreadMsgCount());
		PatientLastDBHelper.updateLastUser(getUser_name(), item,
				getCurrentActivity());
	}

	/**
	 * Shows the new friend notice on the cooperation page when one is pending.
	 */
	private void updateNewFriendRedCircle() {
		Fragment fragment = getTabFragment(2);
		if (fragment instanceof CooperationFragment && fragment.getView() != null) {
			((CooperationFragment) fragment).showNewFriendInvite();
		}
	}

	/**
	 * A patient or system message arrived from this account: its recent conversation row, the
	 * patients tab badge and the message list are brought up to date.
	 */
	private void updateUnreadMsgCount(String from) {
		// getConversation returns null when there is no conversation with this account. In that
		// case only the badge and the lists are redrawn.
		EMConversation conversation = EMClient.getInstance().chatManager()
				.getConversation(from);
		if (conversation != null) {
			saveLastMessage(conversation);
		}
		updateUnreadLabel();
		notifyRecentListChanged();
	}

	/**
	 * Puts a text from the system account ("admin") into the user's system conversation as a
	 * received message, as if the server had sent it.
	 */
	private void simulateSendSystemMsg(String message, UserProfileInfo user) {
		EMMessage system_message = EMMessage
				.createReceiveMessage(EMMessage.Type.TXT);
		system_message.setFrom("admin");
		// Falls back to the chat client's current user when no profile is stored.
		system_message.setTo(user != null ? user.getEasemob_account()
				: EMClient.getInstance().getCurrentUser());
		system_message.setMsgId(UUID.randomUUID().toString());
		system_message.addBody(new EMTextMessageBody(message));
		system_message.setMsgTime(System.currentTimeMillis());
		EMClient.getInstance().chatManager().saveMessage(system_message);
		// Passing true creates the conversation when it is missing. saveLastMessage still writes
		// nothing if the conversation has no last message.
		EMConversation system_conversation = EMClient.getInstance()
				.chatManager()
				.getConversation("admin", EMConversation.EMConversationType.Chat,
						true);
		saveLastMessage(system_conversation);
		updateUnreadLabel();
		notifyRecentListChanged();
		// The current page is redrawn after the badge and the lists.
		refreshFragment();
	}
}
