// Stand-in for the JPush Android SDK, written for this project from the app's calls: push is not available here, so every call does nothing.
package cn.jpush.android.api;

import android.content.Context;

/**
 * How push notifications would look: icon, flags and defaults.
 */
public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
