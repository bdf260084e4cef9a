/*
 * Stand-in for the Umeng social SDK: the user centre's requests. a(platform, listener) unbinds the
 * platform's account (it forgets the sign-in, a local step, so it answers at once);
 * b(platform, listener) binds one through UMSocialService.doOauthVerify (the account handed to
 * UMServiceFactory.setTestAccount). Both call listener.a() when they start and
 * listener.a(status) when done.
 */
package com.umeng.socialize.view.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socom.net.o;

public class UserCenterController {

	public interface ASYNCListener {
		void a();

		void a(o.a status);
	}

	private final Context context;
	private final UMSocialService service;

	public UserCenterController(Context context, UMSocialService service) {
		this.context = context;
		this.service = service;
	}

	public void a(SnsPlatform platform, ASYNCListener listener) {
		listener.a();
		OauthHelper.remove(context, platform.mPlatform);
		platform.mOauth = false;
		listener.a(o.a.SUCCESS);
	}

	public void b(final SnsPlatform platform, final ASYNCListener listener) {
		listener.a();
		service.doOauthVerify(context, platform.mPlatform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA media) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA media) {
				listener.a(o.a.FAIL);
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA media) {
				platform.mOauth = true;
				listener.a(o.a.SUCCESS);
			}

			@Override
			public void onCancel(SHARE_MEDIA media) {
				listener.a(o.a.FAIL);
			}
		});
	}
}
