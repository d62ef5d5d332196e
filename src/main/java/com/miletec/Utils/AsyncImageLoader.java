package com.miletec.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL for recycled views: first from the memory cache, then from the file cache,
 * then over http (the download is saved into the file cache).
 */
public class AsyncImageLoader {
	private Context context;
	private MemoryCache memoryCache;
	private FileCache fileCache;
	// The URL each view waits for; a recycled view gets the new URL, so late results are dropped.
	private Map<View, String> views = Collections.synchronizedMap(new WeakHashMap<View, String>());
	/**
	 * At most five downloads run at once. Further requests wait in the pool's queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context, MemoryCache memoryCache, FileCache fileCache) {
		this.context = context;
		this.memoryCache = memoryCache;
		this.fileCache = fileCache;
	}

	/**
	 * Returns the bitmap at once when it is in memory. Otherwise returns null and loads it in the
	 * background; on the main thread it is then set on the view, if the view still waits for this
	 * URL: an ImageView that shows a drawable gets it as its image, any other view as background.
	 */
	public Bitmap loadBitmap(View view, String url) {
		// An empty URL also unbinds the view, so a pending load for its old URL is dropped.
		if (url == null || url.length() == 0) {
			views.remove(view);
			return null;
		}
		views.put(view, url);
		Bitmap bitmap = memoryCache.get(url);
		// After destroy() nothing is submitted, and the cleared memory cache returns null.
		if (bitmap == null && !executorService.isShutdown()) {
			executorService.submit(new ImageLoad(view, url));
		}
		return bitmap;
	}

	/**
	 * Stops the background loads and clears the memory cache.
	 */
	public void destroy() {
		executorService.shutdownNow();
		views.clear();
		memoryCache.clear();
	}

	private boolean isReused(View view, String url) {
		// True once the view was given another URL, or was unbound by an empty URL or destroy().
		return !url.equals(views.get(view));
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		// A cached file that fails to decode falls through to a fresh download.
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Written to a file of this thread first, so no half-written image is ever decoded.
			tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			} finally {
				os.close();
				is.close();
			}
			// When the rename fails, nothing is returned. The temporary file is then deleted in
			// finally.
			if (!tmp.renameTo(file)) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap == null) {
				// An undecodable download is removed, so the next request fetches it again.
				file.delete();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// After a successful rename tmp no longer exists, and this delete does nothing.
			if (tmp != null) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private class ImageLoad implements Runnable {
		private View view;
		private String url;

		ImageLoad(View view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		public void run() {
			if (isReused(view, url)) {
				return;
			}
			// Checked again because another task may have loaded the same URL while this one
			// waited in the queue.
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap == null) {
				bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
			}
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The view may have been recycled for another URL while this post was pending.
					if (isReused(view, url)) {
						return;
					}
					if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
						((ImageView) view).setImageBitmap(result);
					} else {
						view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), result));
					}
				}
			});
		}
	}
}
