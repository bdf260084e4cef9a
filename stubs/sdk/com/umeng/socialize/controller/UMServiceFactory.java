/*
 * Stand-in for the Umeng social SDK: gives the social service for a descriptor (one per
 * descriptor). There is no platform to sign in to here, so the account a platform signs in with
 * is handed in by a test or run through the static hook
 *   UMServiceFactory.setTestAccount(SHARE_MEDIA platform, String uid, String screenName, String accessToken)
 * (uid null clears it). For SINA the uid must be a number that fits an int: the app reads it as
 * an Integer. Without an account, sign-in and account info report an error.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();
	private static final Map<SHARE_MEDIA, String[]> testAccounts = new HashMap<SHARE_MEDIA, String[]>();

	public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService(descriptor);
			services.put(descriptor, service);
		}
		return service;
	}

	/** Test hook: the account the platform signs in with; uid null removes it. */
	public static synchronized void setTestAccount(SHARE_MEDIA platform, String uid, String screenName,
			String accessToken) {
		if (uid == null) {
			testAccounts.remove(platform);
		} else {
			testAccounts.put(platform, new String[] { uid, screenName, accessToken });
		}
	}

	/** { uid, screenName, accessToken } or null. */
	static synchronized String[] getTestAccount(SHARE_MEDIA platform) {
		return testAccounts.get(platform);
	}
}
