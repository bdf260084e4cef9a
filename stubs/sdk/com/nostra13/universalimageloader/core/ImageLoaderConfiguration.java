/*
 * Stand-in for the Universal Image Loader SDK: the loader's settings (worker thread priority,
 * queue order, disc cache naming and size, memory cache size, logging).
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class ImageLoaderConfiguration {

	final Context context;
	final int threadPriority;
	final QueueProcessingType tasksProcessingType;
	final FileNameGenerator discCacheFileNameGenerator;
	final int discCacheSize;
	final int memoryCacheSize;
	final boolean loggingEnabled;

	private ImageLoaderConfiguration(Builder b) {
		context = b.context.getApplicationContext() != null ? b.context.getApplicationContext() : b.context;
		threadPriority = b.threadPriority;
		tasksProcessingType = b.tasksProcessingType;
		discCacheFileNameGenerator = b.discCacheFileNameGenerator;
		discCacheSize = b.discCacheSize;
		memoryCacheSize = b.memoryCacheSize > 0 ? b.memoryCacheSize
				: (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		loggingEnabled = b.loggingEnabled;
	}

	public static class Builder {
		private final Context context;
		private int threadPriority = Thread.NORM_PRIORITY - 1;
		private QueueProcessingType tasksProcessingType = QueueProcessingType.FIFO;
		private FileNameGenerator discCacheFileNameGenerator = new Md5FileNameGenerator();
		private int discCacheSize;
		private int memoryCacheSize;
		private boolean loggingEnabled;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder threadPriority(int priority) {
			threadPriority = priority;
			return this;
		}

		/** The memory cache is keyed by URI alone, so it never holds one image in several sizes. */
		public Builder denyCacheImageMultipleSizesInMemory() {
			return this;
		}

		public Builder discCacheFileNameGenerator(FileNameGenerator generator) {
			discCacheFileNameGenerator = generator;
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType type) {
			tasksProcessingType = type;
			return this;
		}

		public Builder discCacheSize(int maxBytes) {
			discCacheSize = maxBytes;
			return this;
		}

		public Builder memoryCacheSize(int maxBytes) {
			memoryCacheSize = maxBytes;
			return this;
		}

		public Builder enableLogging() {
			loggingEnabled = true;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
