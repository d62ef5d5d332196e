// Stand-in for the Umeng share SDK's UMVideo, a shared video link; the SDK is served by no
// registry reachable here.
package com.umeng.socialize.media;

/** A video link with an optional thumbnail. */
public class UMVideo {

    private final String url;
    private UMImage thumb;

    public UMVideo(String url) {
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** The link and its image, as ShareAction logs them. */
    @Override
    public String toString() {
        return url + ", image=" + thumb;
    }
}
