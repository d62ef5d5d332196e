// Stand-in for the Umeng push SDK's PushAgent: there is no Umeng push server here, so it only
// keeps the intent-service class it is given; a push is delivered by starting that service with
// the message JSON in the extra "body" (see UmengBaseIntentService). The SDK is served by no
// registry reachable here.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

    private static final String TAG = "UmengPush";
    private static PushAgent instance;

    private Class<? extends UmengBaseIntentService> intentServiceClass;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /** Logs the call: there is no push server to register with. */
    public void enable() {
        Log.i(TAG, "enable: no push server here");
    }

    /** Logs the call: there is no push server to report the start to. */
    public void onAppStart() {
        Log.i(TAG, "onAppStart");
    }

    /** The service pushes are to be delivered to. */
    public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
        intentServiceClass = serviceClass;
    }
}
