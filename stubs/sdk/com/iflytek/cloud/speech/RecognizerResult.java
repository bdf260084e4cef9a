/*
 * Stand-in for the iFlytek MSC speech SDK: one dictation result in iFlytek's JSON form.
 */
package com.iflytek.cloud.speech;

public class RecognizerResult {

	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
