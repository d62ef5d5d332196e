// Stand-in for the Umeng share SDK's UMShareListener; the SDK is served by no registry reachable
// here.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Told, on the main thread, how a share ended. */
public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
