package com.miletec.Utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by image URL, limited to an eighth of the app's heap; the least
 * recently used bitmaps are dropped first.
 */
public class MemoryCache {
	private LruCache<String, Bitmap> cache;

	public MemoryCache() {
		// maxMemory and getByteCount are both in bytes, so the limit is in bytes. For example, a
		// 256 MB heap gives 32 MB.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
