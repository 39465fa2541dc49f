/*
 * Wraps android.util.Log. makeLogTag builds the per-class tag that the other methods take, and
 * every message passes through String.valueOf, so a null message is logged as "null".
 */
package com.ixvavel.gapp.m;

import android.util.Log;

/**
 * The module's log output, one tag per class.
 */
public class Logger {

    private static final String PREFIX = "gapp_";

    public static String makeLogTag(Class<?> cls) {
        // A class named X gives "gapp_X"; a longer name is cut to its first 23 characters, so two
        // long class names with the same start can share one tag.
        String name = PREFIX + cls.getSimpleName();
        // android.util.Log tags longer than 23 characters are rejected on older platforms
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
