// Stand-in for the Umeng push SDK's UTrack: there is no Umeng server to report message clicks
// to, so it logs them. The SDK is served by no registry reachable here.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static final String TAG = "UmengPush";
    private static UTrack instance;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        Log.i(TAG, "trackMsgClick: " + message.display_type + " \"" + message.title + "\"");
    }
}
