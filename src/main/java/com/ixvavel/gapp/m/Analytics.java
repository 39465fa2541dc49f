package com.ixvavel.gapp.m;

import android.content.Context;

/**
 * Screen and event tracking of the module. Hits go to the log (tag gapp_Analytics); the host
 * app's own trackers are not told.
 */
public class Analytics {

    private static final String TAG = Logger.makeLogTag(Analytics.class);

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void trackScreen(String screenName) {
        Logger.info(TAG, "screen: " + screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        Logger.info(TAG, "event: " + category + "/" + action + "/" + label);
    }
}
