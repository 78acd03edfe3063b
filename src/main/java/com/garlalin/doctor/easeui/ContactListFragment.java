/*
 * Shows the logged-in user's contact list from the local database, with a loading view and a
 * prompt when there are no contacts. The user name read in initView is what refresh and setUpView
 * pass to UserDaoFriendAndGroups.getContactList, so initView must run first. Both paths hand the
 * map to setContactsMap before the parent's refresh or setUpView. Tapping a contact opens the
 * doctor detail screen, and tapping the prompt opens the add-friends screen, both with
 * REFRESH_CONTACT_LIST. A RESULT_OK return with that code reruns setUpView to reload the list.
 */
package com.garlalin.doctor.easeui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.activity.AddFriendsActivity;
import com.garlalin.doctor.activity.CooperationDoctorDetailActivity;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.database.InviteMessgeDao;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.view.NoLineCllikcSpan;

import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * 通讯录
 * 
 */
public class ContactListFragment extends EaseContactListFragment {

	private static final String TAG = "ContactListFragment";
	private static final int REFRESH_CONTACT_LIST = 0;
	private InviteMessgeDao inviteMessgeDao;
	private View loadingView;
	private String user_name;

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		super.initView();
		// When no user name is stored, the empty string is used and passed on as is.
		user_name = GarlalinDoctorApplication.getInstance()
				.getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getString("user_name", "");

		hideTitleBar();
		// 加载框
		loadingView = LayoutInflater.from(getActivity()).inflate(
				R.layout.em_layout_loading_data, null);
		contentContainer.addView(loadingView);
		registerForContextMenu(listView);
	}

	/**
	 * 加载通讯录数据并显示在ListView中
	 * 
	 */
	@Override
	public void refresh() {
		Map<String, EaseUser> m = UserDaoFriendAndGroups.getContactList(user_name);
		setContact(m);
		// An empty map shows no_friend_layout and rebuilds the prompt's spans on every refresh.
		if (m.size() > 0) {
			no_friend_layout.setVisibility(View.GONE);
		} else {
			// 显示 您暂未添加好友，点击添加
			no_friend_layout.setVisibility(View.VISIBLE);
			setNoFriendGoAdd();
		}
		// Created once on the first refresh and kept for later calls.
		if (inviteMessgeDao == null) {
			inviteMessgeDao = new InviteMessgeDao();
		}
	}

	/**
	 * 设置并显示好友列表
	 * 
	 * @param m
	 *            好友列表
	 */
	private void setContact(Map<String, EaseUser> m) {
		// 更新内存中维护的user列表并显示在ListView上
		setContactsMap(m instanceof Hashtable ? (Map<String, EaseUser>) ((Hashtable<String, EaseUser>) m)
				.clone()
				: m);
		// A Hashtable from the DAO is cloned before it reaches setContactsMap, while other map
		// types are passed through unchanged; super.refresh then redraws from the map just set.
		super.refresh();
	}

	/**
	 * 显示好友列表信息
	 */
	@Override
	protected void setUpView() {
		// 获取好友信息
		Map<String, EaseUser> m = UserDaoFriendAndGroups
				.getContactList(user_name);
		// 更新内存中维护的user列表并显示在ListView上
		setContactsMap(m instanceof Hashtable ? (Map<String, EaseUser>) ((Hashtable<String, EaseUser>) m)
				.clone()
				: m);
		super.setUpView();
		// Set after super.setUpView, so this listener is the one in effect for list taps.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 跳转到医生详细页面: CooperationDoctorDetailActivity
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击项获取医生数据
				EaseUser user = (EaseUser) listView.getItemAtPosition(position);
				// A null item starts nothing.
				if (user != null) {
					String username = user.getUsername();
					Intent intent = new Intent(getContext(),
							CooperationDoctorDetailActivity.class);
					intent.putExtra("easemob_account", username);
					intent.putExtra("from", "ContactListFragment");
					startActivityForResult(intent, REFRESH_CONTACT_LIST);
				}
			}
		});
	}

	// 从医生详细页面或添加好友页面返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with REFRESH_CONTACT_LIST reloads; setUpView also sets the click
		// listener again.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REFRESH_CONTACT_LIST:
				// 刷新页面 更新数据
				setUpView();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * 未添加好友时，显示 您暂未添加好友，点击添加
	 */
	private void setNoFriendGoAdd() {
		// 设置 点击添加 的字体颜色和点击事件
		SpannableString sp = new SpannableString(NO_FRIEND_GO_ADD);
		// "点" sits at index 8 of the 12-character text, so the color span covers indexes 8 to 11,
		// "点击添加".
		sp.setSpan(
				new ForegroundColorSpan(Color.argb(255, 50, 140, 255)),
				NO_FRIEND_GO_ADD.indexOf("点"),
				NO_FRIEND_GO_ADD.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		sp.setSpan(new NoLineCllikcSpan() {
			@Override
			public void onClick(View widget) {
				// 添加好友项
				Intent intent = new Intent(getContext(), AddFriendsActivity.class);
				startActivityForResult(intent, REFRESH_CONTACT_LIST);
			}
		}, NO_FRIEND_GO_ADD.indexOf("点"),
				NO_FRIEND_GO_ADD.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		no_friend_go_add.setText(sp);
		// Without LinkMovementMethod, the span's onClick would not receive taps.
		no_friend_go_add.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static final String NO_FRIEND_GO_ADD = "您暂未添加好友，点击添加";

}
