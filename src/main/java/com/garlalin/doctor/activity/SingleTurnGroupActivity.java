/*
 * Shows the other person in a one-to-one chat and lets the user turn that chat into a group. The
 * avatar and nickname are looked up in the local friends-and-groups store using the account passed
 * in the intent. Tapping the avatar opens that person's detail page, and tapping the add button
 * opens contact picking to create a discussion group. init reads the extra, builds the title bar
 * and image loader, and looks up the user before initView runs, because initView reads easeUser to
 * fill the header.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.easeui.GroupPickContactsActivity;
import com.garlalin.doctor.tool.ImageLoader;

/**
 * 单聊转群聊Activity
 * 
 */
public class SingleTurnGroupActivity extends BaseActivity{

	public static final String Tag = SingleTurnGroupActivity.class.getSimpleName();
	private ImageLoader imageLoader;
	private ImageView person_header_img;
	private TextView person_name;
	private RelativeLayout add_img;
	
	private String easemob_account;
	private EaseUser easeUser;
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_single_turn_group);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		easemob_account = getIntent().getStringExtra("easemob_account");
		setTitleText("聊天信息");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageLoader = new ImageLoader(getCurrentActivity());
		//根据环信ID获取用户信息
		easeUser = UserDaoFriendAndGroups.getEaseUser(easemob_account, getCurrentActivity().getUser_name());
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView(){
		person_header_img = (ImageView) findViewById(R.id.person_header_img);
		person_name = (TextView) findViewById(R.id.person_name);
		add_img = (RelativeLayout) findViewById(R.id.add_img);
		if(easeUser != null){
			//头像
			imageLoader.displayImage(person_header_img, easeUser.getAvatar(), null, R.drawable.default_user_photo);
			//名字
			person_name.setText(easeUser.getNick());
		}
		person_header_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),CooperationDoctorDetailActivity.class);
				intent.putExtra("easemob_account", easemob_account);
				// "from" tells the detail page which screen opened it.
				intent.putExtra("from", "SingleTurnGroupActivity");
				startActivity(intent);
			}
		});
		add_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					//创建讨论组
					Intent intent = new Intent(getCurrentActivity(), GroupPickContactsActivity.class);
					intent.putExtra("select_type", 1);
					// If the lookup failed, userId is left out and the picker receives only
					// select_type.
					if(easeUser != null){
						intent.putExtra("userId", easeUser.getUsername());
					}
					startActivity(intent);
			}
		});
	}
}
