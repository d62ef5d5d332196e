// Stand-in for the Umeng share SDK's SHARE_MEDIA, holding the platforms this app shares to; the
// SDK is served by no registry reachable here.
package com.umeng.socialize.bean;

/** A platform a share goes to. */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
