/*
 * Stand-in for the JPush SDK: how a push notification looks (defaults such as vibrate/lights, and
 * the status bar icon). The stand-in only keeps what the app sets.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int notificationDefaults;
	public int statusBarDrawable;

	public BasicPushNotificationBuilder(Context context) {
	}
}
