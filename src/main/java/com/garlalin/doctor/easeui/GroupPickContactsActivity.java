/*
 * Lets the user pick contacts to add to a new or existing group chat, or pick members to remove
 * from an existing group. init reads the intent extras, builds the candidate list from the local
 * contact store, and filters and sorts it by mode before wrapping it in a PickContactAdapter. Each
 * checkbox change flows from the adapter's listener into onMyCheckedfinal and then
 * setBottomAvatar, which keeps has_added, the bottom avatar strip and the confirm button label in
 * step. save then opens a one-to-one chat, creates a group on a worker thread, or returns the
 * chosen ids to the caller as "newmembers".
 */
package com.garlalin.doctor.easeui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.chat.EMGroupOptions;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AddFriendsActivity;
import com.garlalin.doctor.activity.CooperationChatActivity;
import com.garlalin.doctor.activity.SearchAddedContactActivity;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstFileProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.listener.MyCheckListener;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.NoLineCllikcSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建或者新增群组成员，选择成员。
 * 
 */
public class GroupPickContactsActivity extends BaseActivity implements MyCheckListener{
	/**
	 * The characters from index 8 to the end (indices 8 to 12 of this 12-character text) are
	 * coloured and made clickable in noFriendGoAdd, so changing this text means moving that
	 * offset.
	 */
	private static final String NO_FRIEND_GO_ADD = "您暂未添加好友，点击添加";
	/**
	 * Matches the search screen's result in onActivityResult.
	 */
	private static final int REQUEST_SEARCH_CONTACT = 11;
	// 1：添加成员（或创建新群），2：删除成员
	private int type = 1;
	/** 已选中的成员  */
	private ArrayList<String> has_added = new ArrayList<String>();
	private ListView listView;
	private EaseSidebar sidebar;
	private PickContactAdapter contactAdapter;
	private Button confirm;
	/**
	 * Chat partner from the "userId" extra; when creating a new group it becomes the adapter's
	 * locked, pre-checked entry.
	 */
	private String toChatUsername;
	/**
	 * Null when no "groupId" extra is given, which means a new group is being created.
	 */
	private String groupId;
	private LinearLayout selected_contact;
	/**
	 * Members of the existing group, or an empty list for a new group; in add mode their rows are
	 * locked checked and getToBeAddMembers skips them.
	 */
	private List<String> existMembers;
	protected boolean isCreatingNewGroup;
	private ProgressDialog progressDialog;
	/** 包含群主 */
	private List<EaseUser> allMembers;
	/**  不包含群主 */
	private List<EaseUser> otherMembers;
	private View search_layout;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.em_activity_group_pick_contacts);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupPickContactsActivity.this.finish();
			}
		});
		
		// Must run first, because type, groupId and toChatUsername decide the title, the button
		// text and which list is built below.
		getIntentData();
		if (type == 2) {
			setTitleText(R.string.delete_group_member);
		}
		else {
			setTitleText(R.string.Select_the_contact);
		}

		// 搜索指定的联系人
		search_layout = findViewById(R.id.search_layout);
		// Passes the mode, the group and the ids picked so far to the search screen; its pick
		// comes back through onActivityResult.
		search_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), SearchAddedContactActivity.class);
				intent.putExtra("select_type", type);
				intent.putExtra("groupId", groupId);
				intent.putStringArrayListExtra("has_add", has_added);
				if (!StringUtils.isEmpty(toChatUsername)) {
					intent.putExtra("userId", toChatUsername);
				}
				startActivityForResult(intent, REQUEST_SEARCH_CONTACT);
			}
		});

		// 没有好友时的提示
		no_friend_layout = (RelativeLayout)findViewById(R.id.no_friend_layout);
		no_friend_go_add =(TextView) findViewById(R.id.no_friend_go_add);
		
		listView = (ListView) findViewById(R.id.list);
		selected_contact = (LinearLayout) findViewById(R.id.selected_contact);
		confirm = (Button) findViewById(R.id.confirm);
		if (type == 1) {
			confirm.setText(R.string.ok);
		}
		else {
			confirm.setText(R.string.delete);
		}
		
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(v);
			}
		});

		// 创建 新群
		if (groupId == null) {
			isCreatingNewGroup = true;
		}
		else {
			EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
			existMembers = group.getMembers();
		}

		// 群成员为空
		if (existMembers == null) {
			existMembers = new ArrayList<String>();
		}
		//获取好友列表
		List<EaseUser> alluserList = new ArrayList<EaseUser>();
		for (EaseUser user : UserDaoFriendAndGroups.getContactList(getCurrentActivity().getUser_name()).values()) {
			alluserList.add(user);
		}
		
		// 如果没有好友，展示提示页面
		if(alluserList == null || alluserList.isEmpty()){
			listView.setVisibility(View.GONE);
			no_friend_layout.setVisibility(View.VISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			no_friend_layout.setVisibility(View.GONE);
		}
		
		//如果是群聊，去除群主
		if(!StringUtils.isEmpty(groupId)){
			EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
			//去除群主
			EaseUser group_owner = UserDaoFriendAndGroups.getEaseUser(group.getOwner(), getUser_name());
			if(group_owner != null){
				alluserList.remove(group_owner);
			}
			// 从群获取成员（环信账号）
			List<String> easemob_account = group.getMembers();

			// Add mode: contacts already in the group are dropped so that only non-members are
			// offered.
			if (type == 1) {
				//去除群内好友
				for (int i = 0; i < easemob_account.size(); i++) {
					for (int j = 0; j < alluserList.size(); j++) {
						if (easemob_account.get(i).equals(alluserList.get(j).getUsername())) {
							//去除群内好友
							alluserList.remove(j);
						}
					}
				}
				sortContacter(alluserList);
				//进入新增群成员界面
				contactAdapter = new PickContactAdapter(this, R.layout.em_row_contact_with_checkbox, alluserList, type);
			}else {
				//进入删除群成员界面
				allMembers = new ArrayList<EaseUser>();
				otherMembers = new ArrayList<EaseUser>();
				for(int i=0;i<easemob_account.size();i++){
					EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(easemob_account.get(i), getCurrentActivity().getUser_name());
					if(easeUser != null){
						allMembers.add(easeUser);
					}
				}
				otherMembers.clear();
				String owner = EMClient.getInstance().groupManager().getGroup(groupId).getOwner();
				for (EaseUser user : allMembers) {
					//进入删除群成员界面。不删除群主
					if (!owner.equals(user.getUsername())) {
						otherMembers.add(user);
					}
				}

				sortContacter(otherMembers);

				contactAdapter = new PickContactAdapter(this, R.layout.em_row_contact_with_checkbox, otherMembers, type);
			}
		}
		else{
			sortContacter(alluserList);
			// Here the string constructor pre-checks and locks toChatUsername, so the current chat
			// partner is part of the new group by default.
			if (isCreatingNewGroup) { // 创建群组
				contactAdapter = new PickContactAdapter(this, R.layout.em_row_contact_with_checkbox, alluserList, toChatUsername);
			}
		}

		// Routes every checkbox change in the adapter back to onMyCheckedfinal.
		contactAdapter.setMyCheckListener(this);

		listView.setAdapter(contactAdapter);
		sidebar = (EaseSidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		// 当好友不为空时才显示侧边栏
		if(alluserList == null || alluserList.isEmpty()){
			sidebar.setVisibility(View.GONE);
		}else{
			sidebar.setVisibility(View.VISIBLE);
		}
		
		// 点击选择好友
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggling fires the listener set in getView, which updates isCheckedArray and,
				// through onMyCheckedfinal, the avatar strip.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				// 只要checkbox选中情况改变时就调用OnCheckedChangeListener更新isCheckedArray中的数据
				checkBox.toggle();
			}
		});
		
		//创建群聊，至少添加一个成员
		if (type == 1 && isCreatingNewGroup &&  !StringUtils.isEmpty(toChatUsername)  && has_added.size() == 0) {
			confirm.setEnabled(true);
		}

		noFriendGoAdd();
	}

	/**
	 * LinkMovementMethod lets the text view pass taps to the span; without it the span is only
	 * coloured.
	 */
	private void noFriendGoAdd() {
		SpannableString ss = new SpannableString(NO_FRIEND_GO_ADD);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 50, 140, 255));
		ss.setSpan(colorSpan, 8, NO_FRIEND_GO_ADD.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		NoLineCllikcSpan span = new NoLineCllikcSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(getCurrentActivity(), AddFriendsActivity.class);
				startActivity(intent);
			}
		};
		ss.setSpan(span, 8, NO_FRIEND_GO_ADD.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		no_friend_go_add.setText(ss);
		no_friend_go_add.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * sort by A-Z, "#" last
	 * @param easeUserList
	 */
	private void sortContacter(List<EaseUser> easeUserList){
		// Same initial compares nicknames; otherwise "#" sorts after every other initial, and the
		// rest compare as strings. For example, initials "B", "#" and "A" sort as A, B, #.
		Collections.sort(easeUserList, new Comparator<EaseUser>() {

			@Override
			public int compare(EaseUser lhs, EaseUser rhs) {
				if(lhs.getInitialLetter().equals(rhs.getInitialLetter())){
					return lhs.getNick().compareTo(rhs.getNick());
				}else{
					if("#".equals(lhs.getInitialLetter())){
						return 1;
					}else if("#".equals(rhs.getInitialLetter())){
						return -1;
					}
					return lhs.getInitialLetter().compareTo(rhs.getInitialLetter());
				}

			}
		});
	}

	private RelativeLayout no_friend_layout;
	private TextView no_friend_go_add;

	private void getIntentData() {
		// Mode defaults to 1 (add) when the extra is missing.
		type = this.getIntent().getIntExtra("select_type", 1);
		toChatUsername = getIntent().getStringExtra("userId");
		groupId = getIntent().getStringExtra("groupId");

	}

	/**
	 * 点击选择的好友 头像
	 */
	private void setBottomAvatar(String selected_member, String avatar, boolean isChecked) {
		// Already in the strip: an unchecked row has its tagged avatar view removed and its id
		// dropped from has_added. A checked row adds nothing again, so repeated callbacks with the
		// same state are ignored.
		if (has_added.contains(selected_member)) { // 选中的好友已经在头像区
			if (!isChecked) { // 没有勾选该好友
				for (int i = 0; i < selected_contact.getChildCount(); i++) {
					View childView = selected_contact.getChildAt(i);
					if (childView.getTag() != null && selected_member.equals(childView.getTag())) {
						selected_contact.removeView(childView); // 去除
						has_added.remove(i); // 去除相应的id在现在集合中
						break;
					}
				}
			}
		}
		else { // 当前选中的联系人不在底部
			if (isChecked) {
				// Avatar side is a sixth of the space left beside the confirm button. With a
				// screen width of 1080, a button width of 240 and dip2px(20) of 60, this gives
				// (1080-240-60)/6 = 130, and a value at or below dip2px(25) is raised to it.
				int width = (DPIUtils.getWidth() - confirm.getMeasuredWidth() - DPIUtils.dip2px(20)) / 6;
				int minWidth = DPIUtils.dip2px(25);
				if (width <= minWidth) {
					width = minWidth;
				}
				// 加个回调，赋个tag 然后点击某个好友头像时去除
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				params.setMargins(DPIUtils.dip2px(5), DPIUtils.dip2px(5), DPIUtils.dip2px(5), DPIUtils.dip2px(5));
				imageView.setLayoutParams(params);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// antiElectionCheck unchecks the row and calls setBottomAvatar with false,
						// which also drops the id from has_added.
						contactAdapter.antiElectionCheck((String) v.getTag()); // 取消被勾选的好友
						selected_contact.removeView(v); // 去除当前图片
					}
				});
				Glide.with(getCurrentActivity()).load(avatar).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_user_photo).into(imageView);
				// The tag holds the username so the unchecked branch above and the click handler
				// can find this view.
				imageView.setTag(selected_member);
				selected_contact.addView(imageView);
				
				has_added.add(selected_member);
			}
		}

		// Label shows the count; for example, three picks in add mode show the ok text followed by
		// "(3)". With nothing picked, confirm stays enabled only when creating a group from a chat
		// partner.
		int size = has_added.size();
		if (size > 0) {
			if (type == 1) {
				confirm.setText(getString(R.string.ok) + "(" + size + ")");
			}else{
				confirm.setText(getString(R.string.delete) + "(" + size + ")");
			}
			confirm.setEnabled(true);
		}
		else {
			if (type == 1) {
				confirm.setText(R.string.ok);
			}else{
				confirm.setText(R.string.delete);
			}
			//创建群聊，至少添加一个成员
			if (type == 1 && isCreatingNewGroup && !StringUtils.isEmpty(toChatUsername)) {
				confirm.setEnabled(true);
			}
			else {
				confirm.setEnabled(false);
			}
		}
	}

	/**
	 *  点击保存按钮触发事件   确定已添加的或者被删除群成员
	 * @param v
	 */
	public void save(View v) {
		// With nothing in has_added, confirm just closes the screen with no result.
		if (has_added.size() == 0) {
			finish();
		}
		else{
			String[] add_or_delete;
			List<String> selectedMembers;
			// The member lists come from the adapter's isCheckedArray, not from has_added.
			if (type == 1) {
				//获取需要添加进群的成员
				selectedMembers = getToBeAddMembers();
			} else {
				//获取需要删除出群的成员
				selectedMembers = getToBeDeleteMembers();
			}
			// 创建 新群
			if (isCreatingNewGroup) {
				// A single chosen member opens a one-to-one chat instead of creating a group. When
				// starting from chat partner A, picking B yields [A, B] and creates a group.
				if (selectedMembers.size() == 1) {
					Intent intent = new Intent(getCurrentActivity(), CooperationChatActivity.class);
					intent.putExtra("userId", selectedMembers.get(0));
					startActivity(intent);
					finish();
				}
				else{
					// 如果超过最大群成员数则无法创建
					String reach_max_members = getResources().getString(R.string.reach_max_members);
					// Selections larger than GROUP_CHAT_MAX_MEMBERS only show a toast and keep the
					// screen open.
					if (selectedMembers.size() > ConstFileProp.GROUP_CHAT_MAX_MEMBERS) {
						Toast.makeText(this, reach_max_members, Toast.LENGTH_SHORT).show();
					}
					else{
						// 创建群简介  暂时写成"群聊简介"
						String desc = "群聊简介";
						add_or_delete = selectedMembers.toArray(new String[selectedMembers.size()]);
						createNewGroup(desc, add_or_delete);
					}
				}
			//已经创建的群添加/删除群成员
			} else {
				add_or_delete = selectedMembers.toArray(new String[selectedMembers.size()]);
				// An existing group is not changed here; the caller receives the ids as
				// "newmembers" with RESULT_OK.
				setResult(RESULT_OK, new Intent().putExtra("newmembers", add_or_delete));
				finish();
			}
		}
	}

	/**
	 * 创建群
	 * @param desc
	 * @param members
	 */
	private void createNewGroup(final String desc, final String[] members) {
		String creatingText = getResources().getString(R.string.Is_to_create_a_group_chat);
		// Touches outside the dialog don't dismiss it while the group is created off the main
		// thread.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(creatingText);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					EMGroupOptions option = new EMGroupOptions();
					option.maxUsers = ConstFileProp.GROUP_CHAT_MAX_MEMBERS;
					String reason = getString(R.string.invite_join_group);
					reason = EMClient.getInstance().getCurrentUser() + reason;
					// Creates a private group in which members can invite, with an empty name, the
					// given description, and an invite reason that starts with the current user's
					// id.
					option.style = EMGroupManager.EMGroupStyle.EMGroupStylePrivateMemberCanInvite;// 创建group
					EMGroup group = EMClient.getInstance().groupManager().createGroup("", desc, members, reason, option);

					final String groupId = group.getGroupId();
					StringBuffer inviterName = new StringBuffer();
					// With more than three members, only the first three nicknames are joined with
					// "、". For [a, b, c, d] this gives "A、B、C", and the message below adds "等人".
					// Members without a local record add no name, but their separator is still
					// written.
					if (members.length > 3) {
						for (int i= 0; i < 3; i++) {
							//从本地获取群成员昵称，看是否是自己的好友
							EaseUser user = UserDaoFriendAndGroups.getEaseUser(members[i], getCurrentActivity().getUser_name());
							if (user != null) {
								inviterName.append(user.getNick());
							}
							if (i < 2) {
								inviterName.append("、");
							}
						}
					}
					else {
						for (int i= 0; i < members.length; i++) {
							//从本地获取群成员昵称
							EaseUser user = UserDaoFriendAndGroups.getEaseUser(members[i], getCurrentActivity().getUser_name());
							if (user != null) {
								inviterName.append(user.getNick());
							}
							if (i < members.length - 1) {
								inviterName.append("、");
							}
						}
					}

					EaseUser easeOwner = UserDaoFriendAndGroups.getEaseUser(EMClient.getInstance().getCurrentUser(), getCurrentActivity().getUser_name());

					String owner;
					// 获取群主昵称
					if (easeOwner != null) {
						owner = easeOwner.getNick();
					}
					else{
						// Falls back to the stored profile name when the current user has no local
						// EaseUser record.
						UserProfileInfo userProfileInfo = UserDBHelper.getUser(getUser_name(), getCurrentActivity());
						owner = userProfileInfo.getName();
					}
					String firstMessage;
					if (members.length > 3) {
						firstMessage = owner + "邀请" +   inviterName.toString() + "等人加入了群聊";
					}
					else {
						firstMessage = owner + "邀请" + inviterName.toString() + "加入了群聊";
					}

					// 群聊中的第一条系统消息
					EMMessage msg = EMMessage.createTxtSendMessage(firstMessage, groupId);
					msg.setChatType(EMMessage.ChatType.GroupChat);
					JSONObject jsonObject = new JSONObject();
					JSONObject newJsonObjct = new JSONObject();
					try {
						newJsonObjct.put("content",firstMessage);
						jsonObject.put("system_message",newJsonObjct);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Attaches {"system_message":{"content": firstMessage}} as the "msgtype"
					// attribute alongside the text.
					msg.setAttribute("msgtype",  jsonObject);
					// Waits 1.5 seconds after creating the group before sending the first message.
					Thread.sleep(1500);
					EMClient.getInstance().chatManager().sendMessage(msg);

					// Dismissing the dialog and starting the group chat happen on the UI thread;
					// chatType 2 with the group id as userId opens the group conversation.
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Intent intent = new Intent(getCurrentActivity(), CooperationChatActivity.class);
							intent.putExtra("chatType", 2);
							intent.putExtra("userId", groupId);
							startActivity(intent); // 群聊
							finish();
						}
					});
				} catch (final HyphenateException e) {
					// Shows the failure text followed by the SDK's message, after dismissing the
					// dialog on the UI thread.
					final String failedText = getResources().getString(R.string.Failed_to_create_groups);
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), failedText + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}
	
	
	/**
	 * 获取需要添加进群的成员
	 * @return
	 */
	private List<String> getToBeAddMembers() {
		List<String> members = new ArrayList<String>();
		// isCheckedArray runs parallel to the adapter's items. Existing members are skipped
		// because add mode forces their rows checked; with members [x] and checked rows x and y,
		// only y is returned.
		int length = contactAdapter.isCheckedArray.length;
		for (int i = 0; i < length; i++) {
			String username = contactAdapter.getItem(i).getUsername();
			if (contactAdapter.isCheckedArray[i] && !existMembers.contains(username)) {
				members.add(username);
			}
		}

		return members;
	}

	/**
	 * 获取需要删除出群的成员
	 * @return
	 */
	private List<String> getToBeDeleteMembers() {
		List<String> members = new ArrayList<String>();
		// Returns an empty list when no adapter was built.
		if (contactAdapter != null) {
			int length = contactAdapter.isCheckedArray.length;
			for (int i = 0; i < length; i++) {
				String username = contactAdapter.getItem(i).getUsername();
				if (contactAdapter.isCheckedArray[i]) {
					members.add(username);
				}
			}
		}

		return members;
	}

	/**
	 * adapter
	 */
	private class PickContactAdapter extends EaseContactAdapter {

		/**
		 * One flag per item, indexed by position in the list given to the constructor; the length
		 * is fixed at construction.
		 */
		private boolean[] isCheckedArray;
		/**
		 * Username that stays checked and can't be unchecked; an empty string means none.
		 */
		private String necessary;
		/**
		 * 1 locks existing members and necessary as checked; 2 leaves every row free.
		 */
		private int type;

		private MyCheckListener myCheckListener;

		public MyCheckListener getMyCheckListener() {
			return myCheckListener;
		}

		public void setMyCheckListener(MyCheckListener myCheckListener) {
			this.myCheckListener = myCheckListener;
		}

		public PickContactAdapter(Context context, int resource, List<EaseUser> users, int type) {
			super(context, resource, users);
			isCheckedArray = new boolean[users.size()];
			necessary = "";
			this.type = type;
		}

		/**
		 * Used only for a new group: type is forced to 1, and the necessary user's row starts
		 * checked.
		 */
		public PickContactAdapter(Context context, int resource, List<EaseUser> users, String necessary) {
			super(context, resource, users);
			isCheckedArray = new boolean[users.size()];
			if (necessary != null) {
				this.necessary = necessary;
			}
			else{
				this.necessary = "";
			}
			this.type = 1;
			for (int i = 0; i < users.size(); i++) {
				if (this.necessary.equals(users.get(i).getUsername())) {
					isCheckedArray[i] = true;
				}
			}
		}

		/**
		 * Unchecks the first row with this username, refreshes the list, and removes its avatar
		 * and id through setBottomAvatar.
		 */
		public void antiElectionCheck(String username) {
			if (username != null) {
				for (int i = 0; i < getCount(); i++) {
					if (username.equals(getItem(i).getUsername())) {
						isCheckedArray[i] = false;
						contactAdapter.notifyDataSetChanged();
						setBottomAvatar(username, getItem(i).getAvatar(), false);
						break;
					}
				}
			}
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Rows are recycled, so the drawable, the listener and the checked state are reset
			// from isCheckedArray on every bind.
			View view = super.getView(position, convertView, parent);
			final String username = getItem(position).getUsername();
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
			TextView nameView = (TextView) view.findViewById(R.id.name);
			if (checkBox != null) {
				//如果是群组成员，群聊时选择新增成员，选中灰色框；删除时选中不会变灰色框。
				//如果是其他好友并且未被选中
				if (type == 1 && (existMembers != null && existMembers.contains(username) || necessary.equals(username))) {
					checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_gray_selector);
				}else {
					checkBox.setButtonDrawable(R.drawable.em_checkbox_bg_selector);
				}

				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						boolean isDefault = false;
						//如果是群组成员，群聊时选择新增成员，选中灰色框；删除时选中不会变灰色框
						if (type == 1 && (existMembers != null && existMembers.contains(username) || necessary.equals(username))) {
							isChecked = true;
							checkBox.setChecked(true);
							isDefault = true;
						}
						isCheckedArray[position] = isChecked;
						if (myCheckListener != null) {
							myCheckListener.onMyCheckedfinal(position, convertView, parent, isDefault);
						}
					}
				});

				//如果是群组成员，群聊时选择新增成员，选中灰色框；删除时选中不会变灰色框。
				if (type == 1 && (existMembers != null && existMembers.contains(username) || necessary.equals(username))) {
					checkBox.setChecked(true);
					isCheckedArray[position] = true;
				} else {
					checkBox.setChecked(isCheckedArray[position]);
				}
			}
			return view;
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onMyCheckedfinal(int position, View convertView,	ViewGroup parent, boolean isDefault) {
		if (!isDefault) {
			setBottomAvatar(contactAdapter.getItem(position).getUsername(),contactAdapter.getItem(position).getAvatar(),contactAdapter.isCheckedArray[position]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_SEARCH_CONTACT) { // 搜索
			// The picked id is matched against the adapter's rows; an id not in the list is
			// ignored, and the row's own avatar is used rather than "selected_avatar".
			String userName = data.getStringExtra("selected_contact");
			String avatar = data.getStringExtra("selected_avatar");
			if (!StringUtils.isEmpty(userName)) {
				for (int i = 0; i < contactAdapter.getCount(); i++) {
					if (userName.equals(contactAdapter.getItem(i).getUsername())) {
						contactAdapter.isCheckedArray[i] = true;
						contactAdapter.notifyDataSetChanged();
						setBottomAvatar(userName, contactAdapter.getItem(i).getAvatar(), true);
						break;
					}
				}
			}
		}
	}
}
