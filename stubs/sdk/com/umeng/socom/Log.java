/*
 * Stand-in for the Umeng social SDK's logger: writes through android.util.Log while LOG is on.
 */
package com.umeng.socom;

public class Log {

	public static boolean LOG = false;

	public static void d(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}
}
