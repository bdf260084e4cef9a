/*
 * Stand-in for the iFlytek MSC speech SDK: callbacks of SpeechUser.login.
 */
package com.iflytek.cloud.speech;

import android.os.Bundle;

public interface SpeechListener {

	void onEvent(int eventType, Bundle params);

	void onData(byte[] data);

	void onCompleted(SpeechError error);
}
