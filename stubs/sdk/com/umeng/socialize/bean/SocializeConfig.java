/*
 * Stand-in for the Umeng social SDK: a service's settings; here the SSO handlers by request code
 * (so onActivityResult can hand results back).
 */
package com.umeng.socialize.bean;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;

import com.umeng.socialize.controller.UMSsoHandler;

public class SocializeConfig {

	private final Map<Integer, UMSsoHandler> ssoHandlers = new HashMap<Integer, UMSsoHandler>();
	/** QQ shares need no set-up here. */
	public void supportQQPlatform(Activity activity, String targetUrl) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.put(handler.getRequestCode(), handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandlers.get(requestCode);
	}
}
