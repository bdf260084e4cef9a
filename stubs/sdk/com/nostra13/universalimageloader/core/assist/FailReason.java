/*
 * Stand-in for the Universal Image Loader SDK: why a load failed, handed to
 * ImageLoadingListener.onLoadingFailed.
 */
package com.nostra13.universalimageloader.core.assist;

public class FailReason {

	public enum FailType {
		IO_ERROR, DECODING_ERROR, OUT_OF_MEMORY
	}

	private final FailType type;
	private final Throwable cause;

	public FailReason(FailType type, Throwable cause) {
		this.type = type;
		this.cause = cause;
	}

	public FailType getType() {
		return type;
	}

	public Throwable getCause() {
		return cause;
	}
}
