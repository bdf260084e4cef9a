/*
 * Static helpers used across screens: toasts and modal notices, checks for network, Wi-Fi,
 * external storage and ringer mode, a voice on/off setting in shared preferences, clearing of
 * login state, and a file cache for server responses. The cache write path runs saveCache to
 * getCacheFile, which hashes the key into a file name under a folder on external storage. The read
 * path runs getCacheContentToJson to getCacheContent to that same file, so a response must be read
 * back with exactly the string it was saved under. Failures in dialogs and file access are
 * swallowed, so callers get nothing shown, or a null or partial result, rather than an exception.
 */
package com.obdatia.cdfaner.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.renvelor.dance.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Serves both as the shared-preferences file name and as the key inside that file, for isVoice
	 * and setVoice.
	 */
	public static final String CONF_VOICE = "pref_voice";
	/**
	 * When true, cache read, write and JSON parse errors print their stack traces, but they are
	 * still swallowed.
	 */
	private static final boolean DEBUG = true;

	public static void showToast(Context context, String msg) {
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG)
				.show();
	}

	public static void showToast(Context context, int msgId) {
		Toast.makeText(context.getApplicationContext(), msgId,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a notice titled with the app name and one button that only dismisses it; touching
	 * outside the dialog does not close it.
	 */
	public static void showDialog(Context context, int msgId) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.app_name);
		adb.setMessage(msgId);
		adb.setNegativeButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Any exception from create or show is ignored, so the call then shows nothing.
		try {
			AlertDialog ad = adb.create();
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same as the resource-id variant, with the message text passed in directly.
	 */
	public static void showDialog(Context context, String msg) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.app_name);
		adb.setMessage(msg);
		adb.setNegativeButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		try {
			AlertDialog ad = adb.create();
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		} catch (Exception e) {
		}
	}

	public static boolean isStorageExists() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/** 判断是否有网络连接 */
	public static boolean checkNet(Context context) {
		// Returns true only when there is an active network, it reports connected, and its state
		// is CONNECTED; a missing service or any exception gives false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/** 弹出选择网络对话框 */
	public static void setNetworkMethod(final Context context) {
		// Builds a non-cancelable dialog whose positive button opens the system wireless settings
		// and whose negative button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle("\u7f51\u7edc\u8bbe\u7f6e\u63d0\u793a")
				.setMessage("\u7f51\u7edc\u8fde\u63a5\u4e0d\u53ef\u7528,\u662f\u5426\u8fdb\u884c\u8bbe\u7f6e?")

				.setPositiveButton("\u8bbe\u7f6e",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Intent intent = null;
								// Above API 10 the public settings action is used; older releases
								// open the settings screen by explicit component name instead.
								if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
									intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
								} else {
									intent = new Intent();
									ComponentName component = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									intent.setComponent(component);
									intent.setAction("android.intent.action.VIEW");
								}
								context.startActivity(intent);
							}
						})
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/** Wi-Fi是否开启 */
	public static boolean checkWifi(Context context) {
		WifiManager mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		int ipAddress;
		// A null connection info counts as address 0. Wi-Fi is reported only when the radio is on
		// and an IP address is assigned, so Wi-Fi that is on but not yet connected gives false.
		if (wifiInfo == null)
			ipAddress = 0;
		else
			ipAddress = wifiInfo.getIpAddress();

		return mWifiManager.isWifiEnabled() && ipAddress != 0;
	}

	/** 获取某URL的缓存内容并解析为JSONObject */
	public static JSONObject getCacheContentToJson(String path) {
		// Returns null when the cache file is missing, empty, or not valid JSON.
		String content = getCacheContent(path);
		JSONObject obj = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				obj = new JSONObject(content);
			} catch (JSONException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	/** 获取某URL的字符串形式的缓存文件内容 */
	public static String getCacheContent(String url) {
		String content = null;
		File file = getCacheFile(url);
		// A missing file gives null, but a file that fails partway through reading gives whatever
		// was read so far, possibly an empty string.
		if (file.exists()) {
			StringBuffer sb = new StringBuffer();
			String s = null;
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				while ((s = br.readLine()) != null) {
					// readLine drops line breaks, so content saved over several lines comes back
					// joined into one line.
					sb.append(s);
				}
			} catch (Exception e) {
				if (DEBUG)
					e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
						br = null;
					}
				} catch (IOException e) {
				}
			}
			content = sb.toString();
		}
		return content;
	}

	/** 获取某URL的缓存文件 */
	public static File getCacheFile(String path) {
		// Creates the app folder and then its fileCache subfolder one level at a time, because
		// mkdir does not create parent folders; mkdir results are not checked.
		String fileCacheDir = Environment.getExternalStorageDirectory()
				+ File.separator + "com.obdatia.cdfaner";
		File cdfanerDir = new File(fileCacheDir);
		if (!cdfanerDir.exists()) {
			cdfanerDir.mkdir();
		}
		fileCacheDir += File.separator + "fileCache" + File.separator;
		File dir = new File(fileCacheDir);
		if (!dir.exists()) {
			dir.mkdir();
		}

		// MD5 turns any key into a 32-character hex file name, so the same URL always maps to the
		// same file and a later save overwrites it.
		String fileName = DigestUtils.md5Hex(path);
		return new File(fileCacheDir + fileName);
	}

	/** 保存网络缓存对象--JSONObject */
	public static void saveCache(String url, JSONObject obj) {
		// A null object is ignored and nothing is written.
		if (obj != null) {
			String content = obj.toString();
			saveCache(url, content);
		}
	}

	/** 保存网络缓存对象--String */
	public static void saveCache(String url, String content) {
		// Empty content or an empty URL skips the write, so any existing cache entry for that URL
		// is kept, not cleared.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(url)) {
			return;
		}
		File file = getCacheFile(url);

		BufferedWriter bw = null;
		try {
			// FileWriter truncates the file, so each save replaces the previous entry for that
			// URL.
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(content);
		} catch (IOException e) {
			if (DEBUG)
				e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
					bw = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Resets the push alias to an empty string, drops the app-level login info, and removes the
	 * stored HTTP cookie.
	 */
	public static void clearLoginInfo(Activity act) {
		JPushInterface.setAliasAndTags(act, "", null);
		((CDFanerApplication) act.getApplication()).setLoginInfo(null);
		HttpRequest.removeCookie();
	}

	public static boolean isAudioNormal(Context context) {
		AudioManager mAudioManager = 
				(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes both count as not normal.
		return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Sound is allowed only when the ringer is normal and the voice setting is on.
	 */
	public static boolean isAppSound(Context context) {
		return isAudioNormal(context) && isVoice(context);
	}

	public static boolean isVoice(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Utils.CONF_VOICE,
				Context.MODE_PRIVATE);
		// Defaults to true when the setting has never been saved.
		return sp.getBoolean(Utils.CONF_VOICE, true);
	}

	public static void setVoice(Context context, boolean isChecked) {
		SharedPreferences sp = context.getSharedPreferences(Utils.CONF_VOICE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(Utils.CONF_VOICE, isChecked);
		// commit writes synchronously, so a following isVoice call sees the new value.
		editor.commit();
	}
}
