/*
 * Receives chat-client callbacks and turns them into local broadcasts, a stored connection state
 * and new-message alerts. init must run first: it stores appContext, which every broadcast,
 * preference write and alert reads, and it attaches the listeners. A received message takes three
 * steps in order: broadcast, then sound and vibration, then a system notification. The last two
 * run only while the notify switch is on. Alerts are throttled through lastAlertTime.
 */
package com.garlalin.doctor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.garlalin.doctor.easeui.EaseCommonUtils;

import java.util.List;

/**
 * IM glue: listens to the IM client and turns its events into the local broadcasts MainActivity
 * registers, keeps the connection state in the "onnection" preference (2 connected, 1 network
 * unavailable, 0 service unavailable), and alerts the user of new messages.
 */
public class ApplicationHelper {

	private static final String CHANNEL_ID = "messages";
	/**
	 * One fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 341;
	/**
	 * Repeated alerts within this time make one sound and vibration.
	 */
	private static final long ALERT_INTERVAL = 2000;

	private static ApplicationHelper instance;

	/**
	 * Set by MainActivity once its receivers for the broadcasts below are registered.
	 */
	public static boolean broadcastInited = false;

	private Context appContext;
	/**
	 * Starts at 0, so the first alert always passes the interval check.
	 */
	private long lastAlertTime;

	public static synchronized ApplicationHelper getInstance() {
		if (instance == null) {
			instance = new ApplicationHelper();
		}
		return instance;
	}

	private final EMMessageListener messageListener = new EMMessageListener() {
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			// Each message in a batch is handled on its own. The interval check lets only the
			// first alert of a quick batch sound. Because notifications share one id, the last
			// message's notification is the one left showing.
			for (EMMessage message : messages) {
				broadcastMessage("new_message_refresh_action", message);
				vibrateAndPlayTone(message);
				sendNotification(message);
			}
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {
			for (EMMessage message : messages) {
				// Command messages are only broadcast; they never alert or notify.
				broadcastMessage("cmd_message_refresh_action", message);
			}
		}
	};

	private final EMConnectionListener connectionListener = new EMConnectionListener() {
		@Override
		public void onConnected() {
			setConnectionState(2);
		}

		@Override
		public void onDisconnected(int errorCode) {
			// After a drop, a live network means the service is unreachable (0); no network gives
			// 1.
			setConnectionState(isNetworkAvailable() ? 0 : 1);
		}
	};

	private final EMContactListener contactListener = new EMContactListener() {
		@Override
		public void onContactAdded(String username) {
		}

		@Override
		public void onContactDeleted(String username) {
			broadcast(new Intent("on_contact_deleted").putExtra("deleteUsername", username));
		}

		@Override
		public void onContactInvited(String username, String reason) {
			broadcast(new Intent("on_contact_invited").putExtra("invitedUsername", username));
		}

		@Override
		public void onFriendRequestAccepted(String username) {
			broadcast(new Intent("on_friend_request_accepted").putExtra("acceptedUsername", username));
		}

		@Override
		public void onFriendRequestDeclined(String username) {
		}
	};

	private final EMGroupChangeListener groupChangeListener = new EMGroupChangeListener() {
		@Override
		public void onUserRemoved(String groupId, String groupName) {
			broadcast(new Intent("on_group_destroy_members").putExtra("groupIdDestroyed", groupId)
					.putExtra("groupNameDestroyed", groupName));
		}

		@Override
		public void onGroupDestroyed(String groupId, String groupName) {
			broadcast(new Intent("on_group_be_deleted").putExtra("groupIdDeleted", groupId)
					.putExtra("groupNameDeleted", groupName));
		}

		@Override
		public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
			broadcast(new Intent("on_auto_accept_invitation_from_group").putExtra("groupId", groupId)
					.putExtra("inviter", inviter));
		}
	};

	/**
	 * Listeners are this helper's own, so calling init again (a new application context) only
	 * points them at that context: the IM client holds each listener once.
	 */
	public void init(Context context) {
		// The application context outlives any screen, so holding it keeps no activity alive. The
		// given context is used only when there is none.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
		EMClient.getInstance().addConnectionListener(connectionListener);
		EMClient.getInstance().contactManager().setContactListener(contactListener);
		EMClient.getInstance().groupManager().addGroupChangeListener(groupChangeListener);
		// The listener reports only later changes, so a connection made before init is recorded
		// here. When the client is not connected, the stored state is left unchanged.
		if (EMClient.getInstance().isConnected()) {
			setConnectionState(2);
		}
	}

	private void broadcastMessage(String action, EMMessage message) {
		broadcast(new Intent(action).putExtra("message", message));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	private void setConnectionState(int state) {
		// Same "androidClient" file that BaseActivity keeps the user in. commit writes
		// synchronously, so a reader right after sees the new state.
		appContext.getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
				.putInt("onnection", state).commit();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * New-message alerts follow the "notify_on_new_msg" switch of the settings screen, which is
	 * off until the user turns it on.
	 */
	private boolean isNotifyOn() {
		return appContext.getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getBoolean("notify_on_new_msg", false);
	}

	/**
	 * Vibrates and plays the notification sound as for an incoming message. msg may be null.
	 */
	public void vibrateAndPlayTone(EMMessage msg) {
		// Before init there is no context to reach the services or the switch.
		if (appContext == null || !isNotifyOn()) {
			return;
		}
		long now = System.currentTimeMillis();
		// Example: an alert at 1000 ms sounds. One at 2500 ms is dropped (1500 < 2000) and does
		// not move the window. One at 3100 ms sounds (2100 ≥ 2000).
		if (now - lastAlertTime < ALERT_INTERVAL) {
			return;
		}
		// Stamped before vibrating, so an alert whose vibration or sound fails still starts a new
		// interval.
		lastAlertTime = now;
		try {
			Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// Pattern in milliseconds: start at once, vibrate 180, pause 80, vibrate 120. -1
				// plays it once without repeating.
				vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sound has its own try, so a vibration failure does not silence it.
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(appContext,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a system notification with the message preview; tapping it opens the app.
	 */
	public void sendNotification(EMMessage message) {
		// The message is needed for its preview text and its time.
		if (appContext == null || message == null || !isNotifyOn()) {
			return;
		}
		try {
			NotificationManager manager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				return;
			}
			CharSequence title = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager());
			String text = EaseCommonUtils.getMessageDigest(message, appContext);
			Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
			Notification.Builder builder;
			// From Android 8 a notification must name a channel, so the channel, labelled with the
			// app name, is created before building.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(appContext, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(appContext);
			}
			builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
					.setTicker(text).setWhen(message.getMsgTime()).setAutoCancel(true);
			// Without a launch intent the notification is still posted, but tapping it does
			// nothing.
			if (launch != null) {
				// FLAG_UPDATE_CURRENT lets the single pending intent be reused with current data.
				// Recent Android versions require a mutability flag, hence FLAG_IMMUTABLE.
				builder.setContentIntent(PendingIntent.getActivity(appContext, 0, launch,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			manager.notify(NOTIFICATION_ID, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
