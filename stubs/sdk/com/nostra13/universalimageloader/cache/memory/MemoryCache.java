/*
 * Stand-in for the Universal Image Loader SDK: the memory cache of decoded bitmaps, keyed by image
 * URI and limited to a number of bytes (least recently used bitmaps are dropped first).
 */
package com.nostra13.universalimageloader.cache.memory;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryCache {

	private final LruCache<String, Bitmap> cache;

	public MemoryCache(int maxBytes) {
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap value) {
		cache.put(key, value);
	}

	public Bitmap remove(String key) {
		return cache.remove(key);
	}
}
