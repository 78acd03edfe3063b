/*
 * Runs the doctor-to-doctor chat, one-to-one or group, on the same activity_chat layout and the
 * same message adapter as ChatActivity. init reads "userId" and "chatType", creates the
 * conversation with the matching SDK type, hides the tools meant for patients and sets up the
 * right title button. The adapter looks up avatars and nicks in UserDaoFriendAndGroups for each
 * drawn row. Member changes go from a popup, to GroupPickContactsActivity, to onActivityResult and
 * then to changeMembers on a background thread.
 */
package com.garlalin.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.easeui.GroupPickContactsActivity;
import com.garlalin.doctor.tool.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

/**
 * Chat with a cooperating doctor, or a group chat when "chatType" is 2; "userId" is the doctor's
 * chat account or the group id ("cooperation-system" holds notices and takes no replies). A tap
 * on another doctor's avatar opens CooperationDoctorDetailActivity; in a one-to-one chat the right
 * title button opens SingleTurnGroupActivity to turn it into a group, in a group chat it adds or
 * deletes members.
 */
public class CooperationChatActivity extends BaseActivity {

	/**
	 * REQUEST_ADD_MEMBERS shares the value 2 with CHAT_TYPE_GROUP, but the two are used in
	 * different places: one is a request code, the other a chat type.
	 */
	private static final int REQUEST_DOCTOR_DETAIL = 1;
	private static final int CHAT_TYPE_GROUP = 2;
	private static final int REQUEST_ADD_MEMBERS = 2;
	private static final int REQUEST_DELETE_MEMBERS = 3;

	/**
	 * Either a doctor's chat account or a group id, depending on chatType.
	 */
	private String userId;
	/**
	 * Any value other than CHAT_TYPE_GROUP, including the default 1, is handled as a one-to-one
	 * chat.
	 */
	private int chatType;
	private String my_avatar;

	private ListView list;
	private EditText edit_content;
	private ChatActivity.MessageAdapter adapter;

	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = intent.getParcelableExtra("message");
			// Matching on the receiver too catches group messages, whose recipient is the group id
			// rather than this user.
			if (message != null && userId != null
					&& (userId.equals(message.getFrom()) || userId.equals(message.getTo()))) {
				markRead();
				adapter.refresh();
				list.setSelection(adapter.getCount() - 1);
			}
		}
	};

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_chat);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		userId = getIntent().getStringExtra("userId");
		chatType = getIntent().getIntExtra("chatType", 1);
		// The user's own avatar comes from the local user table; it stays null if there is no row.
		UserProfileInfo me = UserDBHelper.getUser(getUser_name(), this);
		my_avatar = me == null ? null : me.getAvatar_url();

		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		boolean isGroup = chatType == CHAT_TYPE_GROUP;
		if (isGroup) {
			EMGroup group = EMClient.getInstance().groupManager().getGroup(userId);
			// Falls back to the chat_group string when the group is unknown or has no name; a
			// doctor without a stored nick is titled with the raw account.
			setTitleText(group != null && !StringUtils.isEmpty(group.getGroupName())
					? group.getGroupName() : getString(R.string.chat_group));
		} else {
			EaseUser user = UserDaoFriendAndGroups.getEaseUser(userId, getUser_name());
			setTitleText(user != null && !StringUtils.isEmpty(user.getNick()) ? user.getNick() : userId);
		}
		boolean canReply = !"cooperation-system".equals(userId);
		// The system account gets no right title button, since its one-to-one chat is read-only.
		if (!isGroup && canReply) {
			setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getCurrentActivity(), SingleTurnGroupActivity.class);
					intent.putExtra("easemob_account", userId);
					startActivity(intent);
				}
			});
		} else if (isGroup) {
			setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMembersMenu();
				}
			});
		}

		findViewById(R.id.chat_bottom_bar).setVisibility(canReply ? View.VISIBLE : View.GONE);
		// The patient-only tools are not offered to doctors.
		findViewById(R.id.btn_quick_reply).setVisibility(View.GONE);
		findViewById(R.id.btn_picture).setVisibility(View.GONE);
		findViewById(R.id.btn_article).setVisibility(View.GONE);
		findViewById(R.id.btn_assist).setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.list);
		edit_content = (EditText) findViewById(R.id.edit_content);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		// The conversation must be created with the right type before markRead and refresh look it
		// up.
		EMClient.getInstance().chatManager().getConversation(userId,
				isGroup ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
		markRead();
		adapter = new ChatActivity.MessageAdapter(this, userId) {
			@Override
			protected String getAvatar(EMMessage message) {
				if (message.direct() == EMMessage.Direct.SEND) {
					return my_avatar;
				}
				// This database lookup runs every time a received row is drawn.
				EaseUser user = UserDaoFriendAndGroups.getEaseUser(message.getFrom(), getUser_name());
				return user == null ? null : user.getAvatar();
			}

			@Override
			protected String getNick(EMMessage message) {
				EaseUser user = UserDaoFriendAndGroups.getEaseUser(message.getFrom(), getUser_name());
				return user != null && !StringUtils.isEmpty(user.getNick()) ? user.getNick() : message.getFrom();
			}

			@Override
			protected void onAvatarClick(EMMessage message) {
				// Taps on your own avatar or on the system account's avatar are ignored.
				if (message.direct() == EMMessage.Direct.RECEIVE && !"cooperation-system".equals(message.getFrom())) {
					Intent intent = new Intent(getCurrentActivity(), CooperationDoctorDetailActivity.class);
					intent.putExtra("easemob_account", message.getFrom());
					intent.putExtra("from", "CooperationChatActivtiy");
					intent.putExtra("chatType", chatType);
					startActivityForResult(intent, REQUEST_DOCTOR_DETAIL);
				}
			}
		};
		// Only group rows show the sender's name.
		adapter.setShowNick(isGroup);
		list.setAdapter(adapter);
		adapter.refresh();
		list.setSelection(adapter.getCount() - 1);
		LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
				new IntentFilter("new_message_refresh_action"));
	}

	/**
	 * Add members (anyone in the group) or delete members (the owner only), picked in
	 * GroupPickContactsActivity, which returns them under "newmembers".
	 */
	private void showMembersMenu() {
		final PopupWindow pop = new PopupWindow(this);
		View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with setOutsideTouchable lets a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		Button add = (Button) view.findViewById(R.id.item_popupwindows_publish_case);
		Button delete = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
		add.setText(R.string.add_group_member);
		delete.setText(R.string.delete_group_member);
		EMGroup group = EMClient.getInstance().groupManager().getGroup(userId);
		// Only the group owner sees the delete option; an unknown group hides it too, along with
		// its divider line.
		if (group == null || !group.getOwner().equals(EMClient.getInstance().getCurrentUser())) {
			delete.setVisibility(View.GONE);
			view.findViewById(R.id.view_line).setVisibility(View.GONE);
		}
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// select_type 1 picks members to add and 2 picks members to delete; the request
				// code tells onActivityResult which one it was.
				pickMembers(1, REQUEST_ADD_MEMBERS);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				pickMembers(2, REQUEST_DELETE_MEMBERS);
			}
		});
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		};
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(close);
		view.findViewById(R.id.parent).setOnClickListener(close);
		pop.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
	}

	private void pickMembers(int selectType, int requestCode) {
		Intent intent = new Intent(this, GroupPickContactsActivity.class);
		intent.putExtra("select_type", selectType);
		intent.putExtra("groupId", userId);
		startActivityForResult(intent, requestCode);
	}

	/** Applies the picked members to the group off the UI thread; a failure is shown as a toast. */
	private void changeMembers(final String[] members, final boolean add) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (add) {
						// Adding sends all picked members in a single call.
						EMClient.getInstance().groupManager().addUsersToGroup(userId, members);
					} else {
						// Removal goes one member at a time, so the first failure ends the loop
						// and the members after it stay in the group.
						for (String member : members) {
							EMClient.getInstance().groupManager().removeUserFromGroup(userId, member);
						}
					}
				} catch (final HyphenateException e) {
					// Errors are shown as a toast on the UI thread; a success shows nothing and
					// the screen is not refreshed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getCurrentActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private void markRead() {
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
		if (conversation != null) {
			conversation.markAllMessagesAsRead();
		}
	}

	private void send() {
		String text = edit_content.getText().toString().trim();
		if (StringUtils.isEmpty(text)) {
			return;
		}
		EMMessage message = EMMessage.createTxtSendMessage(text, userId);
		// Without the group chat type, the message would be sent as a one-to-one chat to the group
		// id.
		if (chatType == CHAT_TYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		EMClient.getInstance().chatManager().sendMessage(message);
		edit_content.setText("");
		adapter.refresh();
		list.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the doctor detail screen always reloads the list, whatever the result
		// code.
		if (requestCode == REQUEST_DOCTOR_DETAIL) {
			adapter.refresh();
		} else if (resultCode == RESULT_OK && data != null && data.getStringArrayExtra("newmembers") != null) {
			// The flag is true only for REQUEST_ADD_MEMBERS; any other request that returns
			// "newmembers" removes them.
			changeMembers(data.getStringArrayExtra("newmembers"), requestCode == REQUEST_ADD_MEMBERS);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and releases any playing clip before the activity goes away.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
		if (adapter != null) {
			adapter.stopVoice();
		}
		super.onDestroy();
	}
}
