/*
 * Stand-in for the Umeng social SDK: a platform's single sign-on handler, found again by its
 * request code. No platform client app is started here (doOauthVerify answers directly), so
 * results handed back through authorizeCallBack need no further work.
 */
package com.umeng.socialize.controller;

import android.content.Intent;

public abstract class UMSsoHandler {

	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
