// Stand-in for the Umeng share SDK's PlatformConfig: it keeps the platform keys it is given, which
// nothing here uses, as there is no WeChat or QQ to hand them to; the SDK is served by no
// registry reachable here.
package com.umeng.socialize;

public class PlatformConfig {

    private static String weixinAppId;
    private static String weixinSecret;
    private static String qqAppId;
    private static String qqAppKey;

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String secret) {
        weixinAppId = appId;
        weixinSecret = secret;
    }

    public static void setQQZone(String appId, String appKey) {
        qqAppId = appId;
        qqAppKey = appKey;
    }
}
