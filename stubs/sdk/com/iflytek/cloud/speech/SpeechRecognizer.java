/*
 * Stand-in for the iFlytek MSC speech SDK: dictation. There is no microphone here, so the speech
 * comes from a test or run through the static hook setPendingSpeech(String text). startListening
 * takes that text (once) and posts on the main looper, as a device session would: onBeginOfSpeech,
 * a few onVolumeChanged, onEndOfSpeech and one onResult(result, isLast = true) whose JSON is
 * iFlytek's dictation format {"sn":1,"ls":true,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0,"w":text}]}]}.
 * With no text handed, the session reports onError(10118 "您好像没有说话哦") instead.
 * stopListening still lets the result arrive; cancel drops it. createRecognizer returns one shared
 * recognizer, as the SDK does.
 */
package com.iflytek.cloud.speech;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

	private static final int ERROR_NO_SPEECH = 10118;

	private static SpeechRecognizer recognizer;
	private static String pendingSpeech;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private boolean listening;
	/** Bumped by cancel and by each new session, so callbacks of a dropped session are skipped. */
	private int session;

	/** Test hook: the text the next listening session "hears" (null: no speech). */
	public static synchronized void setPendingSpeech(String text) {
		pendingSpeech = text;
	}

	public static synchronized SpeechRecognizer createRecognizer(Context context) {
		if (recognizer == null) {
			recognizer = new SpeechRecognizer();
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		// Stored but never read here; the SDK applies them to the session.
		params.put(key, value);
		return true;
	}

	public boolean isListening() {
		return listening;
	}

	public void startListening(final RecognizerListener listener) {
		final String text;
		synchronized (SpeechRecognizer.class) {
			text = pendingSpeech;
			pendingSpeech = null;
		}
		listening = true;
		final int id = ++session;
		post(id, new Runnable() {
			@Override
			public void run() {
				listener.onBeginOfSpeech();
				if (text == null) {
					listening = false;
					listener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
					return;
				}
				// Fixed levels; the SDK reports the microphone's volume.
				int[] volumes = { 8, 16, 22, 12, 4 };
				for (int v : volumes) {
					listener.onVolumeChanged(v);
				}
				listener.onEndOfSpeech();
			}
		});
		if (text != null) {
			post(id, new Runnable() {
				@Override
				public void run() {
					listening = false;
					listener.onResult(new RecognizerResult(toResultJson(text)), true);
				}
			});
		}
	}

	public void stopListening() {
		listening = false;
	}

	public void cancel() {
		listening = false;
		session++;
	}

	private void post(final int id, final Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (id == session) {
					r.run();
				}
			}
		});
	}

	private static String toResultJson(String text) {
		try {
			JSONObject word = new JSONObject().put("sc", 0).put("w", text);
			JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
					.put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
