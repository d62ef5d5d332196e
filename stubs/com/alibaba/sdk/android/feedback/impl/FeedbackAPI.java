// Stand-in for Alibaba's feedback SDK: there is no feedback service here, so it keeps the app key
// and UI settings it is given and logs that the feedback screen was asked for. The SDK is served
// by no registry reachable here.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FeedbackAPI {

    private static final String TAG = "FeedbackAPI";
    private static String appKey;
    private static Map<String, String> uiCustomInfo = new HashMap<>();

    private FeedbackAPI() {
    }

    public static void initAnnoy(Application application, String key) {
        appKey = key;
    }

    public static void setUICustomInfo(Map<String, String> info) {
        uiCustomInfo = new HashMap<>(info);
    }

    public static void openFeedbackActivity(Context context) {
        Log.i(TAG, "openFeedbackActivity: no feedback service here (appKey=" + appKey
                + ", ui=" + uiCustomInfo + ")");
    }
}
