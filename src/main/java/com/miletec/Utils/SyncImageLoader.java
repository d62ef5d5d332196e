package com.miletec.Utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a local image file as a Drawable off the main thread.
 */
public class SyncImageLoader {
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the drawable at once when this loader already holds it. Otherwise returns null, reads
	 * the file on a new thread and, when the file gives an image, calls imageCallback with it on the
	 * main thread. A missing or unreadable file gives no callback.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Drawable> reference = imageCache.get(imageUrl);
		// Soft references let the GC drop drawables under memory pressure. A cleared one is simply
		// loaded again.
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		// Each miss starts its own thread. Two calls for the same path before the first finishes
		// read the file twice.
		new Thread() {
			@Override
			public void run() {
				if (imageUrl == null || !new File(imageUrl).isFile()) {
					return;
				}
				final Drawable drawable = Drawable.createFromPath(imageUrl);
				if (drawable == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The HashMap is filled on the main thread and is not synchronized, so
						// loadDrawable belongs on the main thread too.
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
