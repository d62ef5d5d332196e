// Stand-in for the Umeng push SDK's UmengBaseIntentService: there is no Umeng push channel here,
// so a push is delivered by starting the subclass (the app's PushService) with the message JSON
// in the extra "body" (the form UMessage reads); each intent is passed to onMessage. The SDK is
// served by no registry reachable here.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onMessage(this, intent);
    }

    /** Called, on the service's worker thread, with each intent the service is started with. */
    protected void onMessage(Context context, Intent intent) {
    }
}
