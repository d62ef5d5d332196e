// Stand-in for the Umeng share SDK's UMShareAPI: there is no WeChat or QQ here, so no share
// screen ever returns a result to forward; the SDK is served by no registry reachable here.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Does nothing: no platform's share screen was opened. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
