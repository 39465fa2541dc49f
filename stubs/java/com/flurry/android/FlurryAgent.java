package com.flurry.android;

// Stand-in for Flurry (com.flurry.android, an analytics service; the served 12.x lacks
// setLogEnabled/setLogEvents), written from the project's calls: sessions and events are recorded
// locally (the device log, while logging is enabled) and sent nowhere.

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static boolean logEvents;
    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void onStartSession(Context context) {
        log("session started for user " + userId);
    }

    public static void onEndSession(Context context) {
        log("session ended for user " + userId);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void logEvent(String eventName) {
        if (logEvents) {
            log("event " + eventName);
        }
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        if (logEvents) {
            log("event " + eventName + " " + parameters);
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
