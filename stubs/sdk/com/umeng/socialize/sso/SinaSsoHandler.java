/*
 * Stand-in for the Umeng social SDK: the Sina Weibo single sign-on handler (request code 5659).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
		super(5659);
	}
}
