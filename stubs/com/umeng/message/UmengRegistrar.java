// Stand-in for the Umeng push SDK's UmengRegistrar: with no push server to issue a device token,
// it makes one (a random UUID) the first time it is asked and keeps it in SharedPreferences. The
// SDK is served by no registry reachable here.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

    private static final String PREFS = "umeng_registrar";
    private static final String KEY = "device_token";

    private UmengRegistrar() {
    }

    /** This device's token, the same on every call; never null. */
    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }
}
