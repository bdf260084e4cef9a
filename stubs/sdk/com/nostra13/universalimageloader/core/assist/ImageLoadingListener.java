/*
 * Stand-in for the Universal Image Loader SDK: callbacks of one display/load request, all called
 * on the main thread. onLoadingComplete gets a null bitmap when there is no image to show (empty
 * URI, or a network download that the options and settings do not allow).
 */
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
