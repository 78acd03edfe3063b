package com.garlalin.doctor;

import android.app.Activity;
import android.os.Handler;

import com.garlalin.doctor.http.HttpState;

/**
 * The screen in front as tasks, adapters and services see it: a context, the logged-in user and
 * the shared progress modal of that screen.
 */
public interface ActivityHandlerInterface {

	Handler getHandler();

	Activity getCurrentActivity();

	HttpState getHttpState();

	void AddHttpState(HttpState state);

	void RemoveHttpState();

	int getUser_id();

	String getUser_name();

	String getUser_token();

	void setUser_id(int user_id);

	void setUser_name(String user_name);

	void setUser_token(String token);

	void go_to_login();
}
