package com.miletec.Utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Image file cache in the folder dirName under cacheDir, for example /sdcard/cache/img_cache.
 * The constructor creates the folder and a .nomedia file in it, so the gallery skips the images.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context, File cacheDir, String dirName) {
		this.cacheDir = new File(cacheDir, dirName);
		if (!this.cacheDir.exists()) {
			this.cacheDir.mkdirs();
		}
		File noMedia = new File(this.cacheDir, ".nomedia");
		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file for an image URL, named after the URL's hash code. It may not exist yet.
	 */
	public File getFile(String url) {
		// String.hashCode is fixed by the language, so a URL maps to the same file name on every
		// run.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
