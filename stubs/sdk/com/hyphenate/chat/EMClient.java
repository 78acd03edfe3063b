// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.util.PathUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM client: who is logged in, and the chat, group and contact managers holding that
 * user's conversations, groups and friends in memory. There is no server: login succeeds for
 * any non-empty name and password, sent messages are stored locally, and incoming events
 * arrive only through the managers' deliver methods. After init(Context, EMOptions) the
 * logged-in user is kept in SharedPreferences and restored (logged in and connected) at the
 * next start.
 */
public class EMClient {

	private static final String PREFS = "hyphenate_stand_in";
	private static final String KEY_USER = "current_user";

	private static final EMClient instance = new EMClient();

	private final EMChatManager chatManager = new EMChatManager();
	private final EMGroupManager groupManager = new EMGroupManager();
	private final EMContactManager contactManager = new EMContactManager();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private SharedPreferences prefs;
	private String currentUser;
	private boolean loggedIn;
	private boolean connected;

	private EMClient() {
	}

	public static EMClient getInstance() {
		return instance;
	}

	/**
	 * Sets the files directory under the app's storage and restores the user of the last
	 * session, if any.
	 */
	public synchronized void init(Context context, EMOptions options) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		PathUtil.getInstance().initDirs(new File(app.getFilesDir(), "hyphenate"));
		prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String user = prefs.getString(KEY_USER, null);
		if (user != null && user.length() > 0 && !loggedIn) {
			currentUser = user;
			loggedIn = true;
			connected = true;
		}
	}

	public EMChatManager chatManager() {
		return chatManager;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}

	public EMContactManager contactManager() {
		return contactManager;
	}

	/**
	 * Logs in at once: an empty name or password fails through onError, otherwise the user
	 * becomes current (a different user starts with no conversations, groups or friends) and
	 * onSuccess is called on this thread.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			if (callback != null) {
				callback.onError(101, "username or password is empty");
			}
			return;
		}
		synchronized (this) {
			if (!username.equals(currentUser)) {
				clearData();
			}
			currentUser = username;
			loggedIn = true;
			connected = true;
			if (prefs != null) {
				prefs.edit().putString(KEY_USER, username).apply();
			}
		}
		for (EMConnectionListener listener : connectionListeners) {
			listener.onConnected();
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/** Forgets the user and all their data, then calls onSuccess. */
	public void logout(boolean unbindToken, EMCallBack callback) {
		synchronized (this) {
			clearData();
			currentUser = null;
			loggedIn = false;
			connected = false;
			if (prefs != null) {
				prefs.edit().remove(KEY_USER).apply();
			}
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	private void clearData() {
		chatManager.clear();
		groupManager.clear();
		contactManager.clear();
	}

	public synchronized boolean isLoggedInBefore() {
		return loggedIn;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/** The logged-in user name, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** Told of each login (onConnected). */
	public void addConnectionListener(EMConnectionListener listener) {
		if (listener != null && !connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** Stand-in only: the connection is lost (as the server would report); a login reconnects. */
	public void deliverDisconnected(int errorCode) {
		synchronized (this) {
			connected = false;
		}
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(errorCode);
		}
	}
}
