/*
 * Stand-in for the Umeng update SDK: checking for a newer app version. There is no update server
 * here: a run or a test publishes a version through setPublishedVersion (nothing is published at
 * first). update() compares its version code with the installed package's versionCode and answers
 * the listener, on the main looper, with status 0 and an UpdateResponse naming the published
 * version when it is newer, else with status 1 (no newer version). With no listener set and
 * auto-popup on, a newer version is shown in the update dialog instead. showUpdateDialog shows the
 * response it is given in an AlertDialog.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_UPDATE = 0;
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener listener;
	private static boolean updateAutoPopup = true;
	private static String publishedVersionName;
	private static int publishedVersionCode;

	/** Publishes the version that update checks find; null publishes none. */
	public static void setPublishedVersion(String versionName, int versionCode) {
		publishedVersionName = versionName;
		publishedVersionCode = versionCode;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(final Context context) {
		final UmengUpdateListener l = listener;
		final boolean popup = updateAutoPopup;
		final UpdateResponse response = new UpdateResponse();
		response.version = publishedVersionName;
		final int status = response.version != null && publishedVersionCode > installedVersionCode(context)
				? STATUS_UPDATE : STATUS_NO_UPDATE;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onUpdateReturned(status, status == STATUS_UPDATE ? response : null);
				} else if (popup && status == STATUS_UPDATE) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	private static int installedVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("最新版本：" + response.version)
				.setPositiveButton("知道了", null)
				.show();
	}
}
