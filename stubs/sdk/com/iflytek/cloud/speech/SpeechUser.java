/*
 * Stand-in for the iFlytek MSC speech SDK: the app's login to the speech service. There is no
 * service here; login always succeeds and reports onCompleted(null) on the main thread.
 */
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUser {

	private static SpeechUser user;

	public static synchronized SpeechUser getUser() {
		if (user == null) {
			user = new SpeechUser();
		}
		return user;
	}

	public boolean login(Context context, String userName, String password, String params,
			final SpeechListener listener) {
		// Credentials ignored; the SDK verifies them.
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onCompleted(null);
				}
			});
		}
		return true;
	}
}
