/*
 * Lists the signed-in user's stored contacts from UserDao, with duplicates removed and order kept,
 * and shows an empty-state text when there are none. Tapping a row opens the doctor detail screen
 * for that account; a RESULT_OK return reloads the list. Between onResume and onStop, a contact
 * listener is registered with the EMClient contact manager. When a friend request is accepted,
 * that listener updates the stored friend state and reloads the list on the UI thread.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.NewFriendAdapter;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.database.UserDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NewFriendActivity extends BaseActivity {
	
	public static final String Tag = "NewFriendActivity";
	private NewFriendAdapter newFriendAdapter;
	private List<EaseUser> users;
	private TextView no_friend;
	private ListView new_friend_list;

	/**
	 * The request code for the detail screen; onActivityResult reloads only for this code together
	 * with RESULT_OK.
	 */
	public static int REQUEST_VIEW = 1;
	
	private MyContactListener myContactListener = null;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_new_friend);

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.new_friend);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.plus_new_friend, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						AddFriendsActivity.class);
				startActivity(intent);
			}
		});

		initView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		new_friend_list = (ListView) findViewById(R.id.new_friend_list);
		no_friend = (TextView) findViewById(R.id.no_friend);
		users = new ArrayList<EaseUser>();
		List<EaseUser> msgs = UserDao.getAllContactList(getCurrentActivity()
				.getUser_name());
		// removeDuplicateWithOrder changes msgs in place and returns that same list, so the size
		// check below already sees the deduplicated count.
		users = removeDuplicateWithOrder(msgs);
		newFriendAdapter =new NewFriendAdapter(getCurrentActivity());
		new_friend_list.setAdapter(newFriendAdapter);
		newFriendAdapter.setData(users);
		if (msgs.size() > 0) {
			new_friend_list.setVisibility(View.VISIBLE);
			no_friend.setVisibility(View.GONE);
		} else {
			new_friend_list.setVisibility(View.GONE);
			no_friend.setVisibility(View.VISIBLE);
		}
		new_friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getCurrentActivity(),
						CooperationDoctorDetailActivity.class);
				intent.putExtra("easemob_account",
						newFriendAdapter.getItem(position).getUsername());
				intent.putExtra("position", position);
				startActivityForResult(intent, REQUEST_VIEW);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_VIEW) {
				refreshNewfriend();
			}
		}
	}

	/**
	 * 刷新新朋友列表
	 */
	private void refreshNewfriend() {
		List<EaseUser> msgs = UserDao.getAllContactList(getCurrentActivity()
				.getUser_name());
		// The old list is emptied, then replaced by the freshly read and deduplicated list, which
		// the adapter receives.
		users.clear();
		users = removeDuplicateWithOrder(msgs);
		newFriendAdapter.setData(users);
		if (users.size() > 0) {
			new_friend_list.setVisibility(View.VISIBLE);
			no_friend.setVisibility(View.GONE);
		} else {
			new_friend_list.setVisibility(View.GONE);
			no_friend.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		// 增加联系人状态监听
		super.onResume();
		// A new listener is created on each resume; onStop removes whichever one was last set, so
		// every resume and stop pair adds and removes exactly one.
		myContactListener = new MyContactListener();
		EMClient.getInstance().contactManager()
				.setContactListener(myContactListener);
	}

	@Override
	protected void onStop() {
		// 删除联系人状态监听
		EMClient.getInstance().contactManager()
				.removeContactListener(myContactListener);
		super.onStop();
	}
	
	/**
	 * 增加联系人状态监听类
	 */
	public class MyContactListener implements EMContactListener {
		@Override
		public void onContactAdded(String easemobAccount) {

		}

		@Override
		public void onContactDeleted(String easemobAccount) {

		}

		@Override
		public void onContactInvited(String easemobAccount, String reason) {

		}

		@Override
		public void onFriendRequestAccepted(String easemobAccount) {
			// The stored user is looked up under the current user's name, and its friend state is
			// updated only when found; the refresh is posted to the UI thread because it changes
			// views.
			EaseUser easeUser = UserDao.getEaseUser(easemobAccount,
					getCurrentActivity().getUser_name());
            if (easeUser != null) {
            	UserDao.updateFriendState(easeUser.getUsername(), getCurrentActivity()
    					.getUser_name());
            }	
            runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshNewfriend();
				}
			});
		}

		@Override
		public void onFriendRequestDeclined(String easemobAccount) {
            // The account itself is used as the log tag.
            Log.d(easemobAccount, easemobAccount + " refused to your request");
		}
	}
	/**
	 * 对象去重复
	 * @param  list 列表
	 */
	public static List<EaseUser> removeDuplicateWithOrder(List<EaseUser> list) {
		// Duplicates are detected through EaseUser's equals and hashCode, and the first occurrence
		// wins, so [A, B, A, C] becomes [A, B, C]. The input list is cleared, refilled and
		// returned, so it must be mutable.
		Set<EaseUser> set = new HashSet<EaseUser>();
		List<EaseUser> newList = new ArrayList<EaseUser>();
		for (Iterator<EaseUser> iter = list.iterator(); iter.hasNext();) {
			EaseUser element = iter.next();
			if (set.add(element))
				newList.add(element);
		}
		list.clear();
		list.addAll(newList);
		return list;
	}

}
