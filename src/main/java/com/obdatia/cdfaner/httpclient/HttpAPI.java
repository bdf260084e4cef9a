/*
 * Builds image URLs for thumbnails and avatars and provides one shared AsyncHttpClient. The client
 * is created lazily on first request, with a persistent cookie store, a 30 second timeout, a fixed
 * Referer and an app user agent. The client and cookie store are static, so every caller shares
 * the same session. The cookie helpers read that store or clear it; removeCookie expects
 * getAsyncHttpClient to have created the store already.
 */
package com.obdatia.cdfaner.httpclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obdatia.cdfaner.enumall.AvatarSizeEnum;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;

public class HttpAPI {

	/**
	 * Created once by getAsyncHttpClient and reused for every later call.
	 */
	private static AsyncHttpClient ahc = null;

	private static PersistentCookieStore persistentCookieStore = null;

	private static String appUserAgent = null;

	public static String getThumbUrl(String src, int desWidth, int desHeight) {
		// For desWidth 100 and desHeight 80 this appends "&w=100&h=80&src=" and then src exactly
		// as given.
		return new StringBuffer().append("http://forum.example/thumb/thumb.php?zc=1&q=80").append("&w=").append(desWidth).append("&h=").append(desHeight).append("&src=").append(src).toString();
	}

	/**
	 * 获取用户头像
	 */
	public static String getUserAvatar(AvatarSizeEnum size, String uid) {
		return new StringBuffer().append("http://forum.example/").append("/uc_server/avatar.php?uid=").append(uid).append("&size=").append(size.getValue()).toString();
	}

	/**
	 * 获取单例的HTTP客户端<br/>
	 * 里面有用户登录信息~~~
	 */
	public static AsyncHttpClient getAsyncHttpClient(Context context) {
		if (persistentCookieStore == null) {
			// Built from the application context, so the store can outlive whichever activity
			// first asked for the client.
			persistentCookieStore = new PersistentCookieStore(context.getApplicationContext());
		}
		if (ahc == null) {
			ahc = new AsyncHttpClient();

			ahc.setCookieStore(persistentCookieStore);
			ahc.setTimeout(30 * 1000);
			ahc.addHeader("Referer", "http://forum.example/");

			// The user agent is computed only when the client is first created.
			ahc.setUserAgent(getUserAgent(context));
		}
		return ahc;
	}

	private static String getUserAgent(Context context) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("APP.EXAMPLE");
			// The agent takes the form name/versionName_versionCode/Android/release/model, and is
			// built once and then cached in appUserAgent.
			ua.append('/' + getPackageInfo(context).versionName + '_' + getPackageInfo(context).versionCode);
			ua.append("/Android");

			ua.append('/' + android.os.Build.VERSION.RELEASE);
			ua.append('/' + android.os.Build.MODEL);
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// If the lookup fails, an empty PackageInfo is returned, so the user agent then reads
		// "null" for the version name.
		if (pi == null) {
			pi = new PackageInfo();
		}

		return pi;
	}

	/***
	 * 取消网络请求
	 */
	public static void cancelRequest(Context context) {
		// Cancels requests tied to this context, and the true flag lets running ones be
		// interrupted.
		getAsyncHttpClient(context).cancelRequests(context, true);
	}

	public static void removeCookie() {
		persistentCookieStore.clear();
		// QQLogin2Activity hands the web session to the client as a Cookie header; it goes too.
		if (ahc != null) {
			ahc.removeHeader("Cookie");
		}
	}

	/**
	 * 返回cookie
	 */
	public static String getCookieString(Context context) {
		// Reads the cookie store back from the client's HttpContext, where setCookieStore placed
		// the PersistentCookieStore.
		PersistentCookieStore cs = (PersistentCookieStore) getAsyncHttpClient(context).getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
		List<Cookie> cookies = cs.getCookies();
		StringBuffer sb = new StringBuffer();
		// Joins cookies as "a=1; b=2"; an empty store yields an empty string.
		int index = 0;
		for (Cookie cookie : cookies) {
			if (index != 0) {
				sb.append("; ");
			}
			sb.append(cookie.getName() + "=" + cookie.getValue());
			index++;
		}
		return sb.toString();

	}
}
