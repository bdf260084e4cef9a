/*
 * Stand-in for the Umeng social SDK: the QQ / QZone single sign-on handler (request code 5657).
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(android.app.Activity activity) {
		super(5657);
	}
}
