/*
 * Stand-in for the SmartMAD SDK's settings.
 */
package cn.smartmad.ads.android;

import android.content.Context;

public class SMAdManager {
    public static void setDebuMode(boolean debug) {
    }

    public static void setApplicationId(Context context, String appId) {
    }

    public static void setAdRefreshInterval(int seconds) {
    }
}
