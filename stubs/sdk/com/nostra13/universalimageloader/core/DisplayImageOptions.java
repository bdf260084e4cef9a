/*
 * Stand-in for the Universal Image Loader SDK (the app's modified fork): how one display request
 * caches and shows its image. The fork adds the placeholder scale types and the download rule:
 * a network download is made only when the options say canDownLoad(true), or when automatic image
 * download is on (autoDownloadImage, the "save data" setting off), or when the device is on Wi-Fi
 * (isWifi). Images already in the memory or disc cache are always shown.
 */
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class DisplayImageOptions {

	/** Set by the app from the current network type. */
	public static boolean isWifi;
	/** Set by the app from its "download images automatically" setting. */
	public static boolean autoDownloadImage = true;

	final int stubImage;
	final int imageForEmptyUri;
	final int imageOnFail;
	final ImageScaleType stubImageScaleType;
	final ImageScaleType imageForEmptyUriScaleType;
	final ImageScaleType imageOnFailScaleType;
	final ImageScaleType imageScaleType;
	final boolean resetViewBeforeLoading;
	final boolean cacheInMemory;
	final boolean cacheOnDisc;
	final boolean canDownLoad;

	private DisplayImageOptions(Builder b) {
		stubImage = b.stubImage;
		imageForEmptyUri = b.imageForEmptyUri;
		imageOnFail = b.imageOnFail;
		stubImageScaleType = b.stubImageScaleType;
		imageForEmptyUriScaleType = b.imageForEmptyUriScaleType;
		imageOnFailScaleType = b.imageOnFailScaleType;
		imageScaleType = b.imageScaleType;
		resetViewBeforeLoading = b.resetViewBeforeLoading;
		cacheInMemory = b.cacheInMemory;
		cacheOnDisc = b.cacheOnDisc;
		canDownLoad = b.canDownLoad;
	}

	/** Whether an image that is not cached may be fetched from the network now. */
	boolean mayDownload() {
		return canDownLoad || autoDownloadImage || isWifi;
	}

	public static class Builder {
		private int stubImage;
		private int imageForEmptyUri;
		private int imageOnFail;
		private ImageScaleType stubImageScaleType;
		private ImageScaleType imageForEmptyUriScaleType;
		private ImageScaleType imageOnFailScaleType;
		private ImageScaleType imageScaleType;
		private boolean resetViewBeforeLoading;
		private boolean cacheInMemory;
		private boolean cacheOnDisc;
		private boolean canDownLoad = true;

		public Builder showStubImage(int resId) {
			stubImage = resId;
			return this;
		}

		public Builder showImageForEmptyUri(int resId) {
			imageForEmptyUri = resId;
			return this;
		}

		public Builder showImageOnFail(int resId) {
			imageOnFail = resId;
			return this;
		}

		public Builder stubImageScaleType(ImageScaleType type) {
			stubImageScaleType = type;
			return this;
		}

		public Builder imageForEmptyUriScaleType(ImageScaleType type) {
			imageForEmptyUriScaleType = type;
			return this;
		}

		public Builder imageOnFailScaleType(ImageScaleType type) {
			imageOnFailScaleType = type;
			return this;
		}

		public Builder imageScaleType(ImageScaleType type) {
			imageScaleType = type;
			return this;
		}

		public Builder resetViewBeforeLoading() {
			resetViewBeforeLoading = true;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		public Builder cacheOnDisc() {
			cacheOnDisc = true;
			return this;
		}

		/** true: this request may always download; false: only as isWifi/autoDownloadImage allow. */
		public Builder canDownLoad(boolean canDownLoad) {
			this.canDownLoad = canDownLoad;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
