// Stand-in for the Umeng share SDK's UMImage, the thumbnail of a shared card; the SDK is served by
// no registry reachable here.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** An image given by URL or path, or as a bitmap (which may be null). */
public class UMImage {

    private final String url;
    private final Bitmap bitmap;

    public UMImage(Context context, String url) {
        this.url = url;
        this.bitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.url = null;
        this.bitmap = bitmap;
    }

    /** The URL or path, or the bitmap's size, as ShareAction logs it. */
    @Override
    public String toString() {
        if (url != null) {
            return url;
        }
        return bitmap == null ? "no image" : "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
