/*
 * Stand-in for the iFlytek MSC speech SDK (old MSC API): callbacks of a dictation session, called
 * on the main thread.
 */
package com.iflytek.cloud.speech;

public interface RecognizerListener {

	void onVolumeChanged(int volume);

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onEvent(int eventType, int arg1, int arg2, String msg);
}
