/*
 * Stand-in for the Umeng social SDK: an image to share, from a URL or an app drawable.
 * toString() gives its URI (the URL, or android.resource://package/id for a drawable).
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	private final String uri;

	public UMImage(Context context, int resId) {
		uri = "android.resource://" + context.getPackageName() + "/" + resId;
	}

	public UMImage(Context context, String url) {
		uri = url;
	}

	@Override
	public String toString() {
		return uri;
	}
}
