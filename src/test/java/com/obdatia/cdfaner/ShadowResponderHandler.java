package com.obdatia.cdfaner;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadow of loopj's ResponderHandler, which reaches the app's response handler only through a
 * WeakReference: a garbage collection between a worker's answer and the main looper's turn drops the
 * callback, and under Robolectric collections come often. The shadow also holds the handler strongly;
 * the real constructor runs as it is.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {

	@RealObject
	private Handler realHandler;

	/**
	 * Held strongly here, so the responder lives as long as the real handler this shadow belongs
	 * to.
	 */
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
		// Runs the real constructor with the same argument, so the object is built as loopj builds
		// it; skipping this leaves its fields unset.
		Shadow.invokeConstructor(realHandler.getClass(), realHandler, ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
