/*
 * Stand-in for the Universal Image Loader SDK: why a load failed, handed to
 * ImageLoadingListener.onLoadingFailed.
 */
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
}
