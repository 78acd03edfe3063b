/*
 * Answers role questions about the signed-in user by loading the profile through
 * UserDBHelper.getUser, using the user name and current activity taken from an
 * ActivityHandlerInterface. One shared instance keeps the context from its first creation.
 */
package com.garlalin.doctor.database;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.bean.UserProfileInfo;

public class DBtools {
	private ActivityHandlerInterface context;
	private static DBtools instance;

	/**
	 * Lazy and unsynchronized; after the first call the argument is ignored, so the stored context
	 * stays the first caller's.
	 */
	public static DBtools getInstance(ActivityHandlerInterface context) {
		if (instance == null) {
			instance = new DBtools(context);
		}
		return instance;
	}

	public DBtools(ActivityHandlerInterface context) {
		this.context = context;
	}

	public boolean isLeader() {
		UserProfileInfo uinfo = UserDBHelper.getUser(context.getUser_name(),
				context.getCurrentActivity());
		// Calling equals on the literal means a null role gives false instead of throwing.
		if ("leader".equals(uinfo.getRole())) {
			return true;
		} else {
			return false;
		}

	}

	public boolean isGroupLeader() { // 这个用于判断是否是团队管理者

		// The current activity is cast to ActivityHandlerInterface, so it must implement that
		// interface.
		UserProfileInfo uinfo = UserDBHelper.getUser(((ActivityHandlerInterface) context.getCurrentActivity()).getUser_name(),
				context.getCurrentActivity());
		// Only a Has_corp value of exactly 1 counts; 0 or any other number returns false.
		if (1 == uinfo.getHas_corp()) {
			return true;
		} else {
			return false;
		}
	}

}
