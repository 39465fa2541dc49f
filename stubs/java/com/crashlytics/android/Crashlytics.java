package com.crashlytics.android;

// Stand-in for Crashlytics (com.crashlytics.android, a crash-report service not served by any
// registry), written from the project's calls: it records locally (the device log) and sends
// nothing anywhere.

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "crash reports are kept on the device only");
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }
}
