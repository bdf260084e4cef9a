/*
 * Stand-in for the Umeng social SDK: sign-in and sharing through one service.
 * - doOauthVerify: calls onStart, then on the main looper onComplete with a Bundle holding "uid"
 *   and "access_token" of the account handed to UMServiceFactory.setTestAccount (the platform is
 *   then marked signed in, see OauthHelper), or onError when no account was handed.
 * - getPlatformInfo: calls onStart, then onComplete(200, {"uid", "screen_name", "access_token"})
 *   for a signed-in platform with a handed account ("uid" is an Integer for SINA, else a String),
 *   or onComplete(-101, null).
 * - postShare: calls onStart, then onComplete(platform, 200, entity). What was shared is readable
 *   through the static hooks getLastSharePlatform(), getLastShareText() and getLastShareImage()
 *   (the image URI; see UMImage).
 * - openUserCenter: the account binding panel (see view.abs.aa).
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.view.abs.aa;

public class UMSocialService {

	private static SHARE_MEDIA lastSharePlatform;
	private static String lastShareText;
	private static String lastShareImage;

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String shareContent;
	private UMediaObject shareMedia;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
		shareMedia = media;
	}

	public void doOauthVerify(final Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] account = UMServiceFactory.getTestAccount(platform);
				if (account == null) {
					listener.onError(new SocializeException("授权失败"), platform);
					return;
				}
				OauthHelper.setAuthenticated(context, platform, account[0]);
				Bundle value = new Bundle();
				value.putString("uid", account[0]);
				value.putString("access_token", account[2]);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(final Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] account = UMServiceFactory.getTestAccount(platform);
				if (account == null || !OauthHelper.isAuthenticated(context, platform)) {
					listener.onComplete(-101, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("uid", platform == SHARE_MEDIA.SINA ? (Object) Integer.valueOf(account[0]) : account[0]);
				info.put("screen_name", account[1]);
				info.put("access_token", account[2]);
				listener.onComplete(200, info);
			}
		});
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		String text = shareContent;
		Object image = shareMedia;
		if (shareMedia instanceof BaseShareContent) {
			BaseShareContent content = (BaseShareContent) shareMedia;
			if (content.getShareContent() != null) {
				text = content.getShareContent();
			}
			image = content.getShareImage();
		}
		synchronized (UMSocialService.class) {
			lastSharePlatform = platform;
			lastShareText = text;
			lastShareImage = image == null ? null : image.toString();
		}
		listener.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 200, new SocializeEntity(descriptor));
			}
		});
	}

	public void openUserCenter(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("账号绑定")
				.setView(new aa(context, this))
				.setPositiveButton("关闭", null)
				.show();
	}

	/** Read hook: the platform shared to last. */
	public static synchronized SHARE_MEDIA getLastSharePlatform() {
		return lastSharePlatform;
	}

	/** Read hook: the text shared last. */
	public static synchronized String getLastShareText() {
		return lastShareText;
	}

	/** Read hook: the URI of the image shared last. */
	public static synchronized String getLastShareImage() {
		return lastShareImage;
	}
}
