/*
 * Stand-in for the iFlytek MSC demo helper: turns one dictation result in iFlytek's JSON form
 * ({"ws":[{"cw":[{"w":"..."}]}, ...]}) into its text, taking the first candidate word of each
 * slot.
 */
package com.iflytek.mscdemo.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
