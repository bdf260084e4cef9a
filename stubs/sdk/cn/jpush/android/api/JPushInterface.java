/*
 * Stand-in for the JPush SDK (old 1.x/2.x API): push registration. There is no push service here;
 * it keeps the alias the app set last so a run can read it with getAlias().
 */
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

public class JPushInterface {

	private static String alias;

	/**
	 * Empty here; JPush's init starts its push service.
	 */
	public static void init(Context context) {
	}

	/** An empty alias clears it, as the app does on logout. */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> tags) {
		alias = newAlias;
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
	}

	/** Read hook: the alias set last (null if never set, "" after logout). */
	public static String getAlias() {
		return alias;
	}
}
