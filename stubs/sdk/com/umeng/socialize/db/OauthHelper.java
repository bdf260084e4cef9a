/*
 * Stand-in for the Umeng social SDK: which platforms are signed in (authorised), kept in the app's
 * SharedPreferences ("umeng_socialize_oauth", one uid per platform name).
 */
package com.umeng.socialize.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
	}

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return prefs(context).contains(platform.name());
	}

	public static void remove(Context context, SHARE_MEDIA platform) {
		prefs(context).edit().remove(platform.name()).commit();
	}

	/** Marks the platform signed in with the given account uid. */
	public static void setAuthenticated(Context context, SHARE_MEDIA platform, String uid) {
		prefs(context).edit().putString(platform.name(), uid).commit();
	}
}
