// Stand-in for the Umeng share SDK's ShareAction: there is no WeChat or QQ here to hand the card
// to, so share() logs what it would share and reports success; the SDK is served by no registry
// reachable here.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMVideo;

/**
 * Builds one share. share() writes a line to the log (tag "UMShare") such as
 * "share to WEIXIN: title=..., text=..., video=LINK, image=THUMB" and then calls the callback's
 * onResult(platform) on the main thread.
 */
public class ShareAction {

    private static final String TAG = "UMShare";

    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private String text;
    private String title;
    private UMVideo video;

    /** activity is where a platform's share screen would open from; none opens here. */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withMedia(UMVideo video) {
        this.video = video;
        return this;
    }

    public void share() {
        Log.i(TAG, "share to " + platform + ": title=" + title + ", text=" + text + ", video=" + video);
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(target));
        }
    }
}
