package com.melnevex.buffet;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melnevex.buffet.server.LocalServer;

/**
 * Points the app at the local server: starts it (once per JVM) and writes the service-URL table that
 * ServiceUrls reads (default preferences, AppPreferences.DebugServiceUrls.PREF_SERVICE_URL_GSON_INFO),
 * every service set to its custom URL on 127.0.0.1. Call it before the code builds its first request.
 */
public final class TestServer {
    /** The preference key ServiceUrls reads its per-service URL settings from. */
    public static final String SERVICE_URLS_PREF = "pref_switch_service_url_gson_info";

    private TestServer() {
    }

    /** Starts the server, writes the preference and returns the server's base URL. */
    public static String start(Context context) {
        String base = LocalServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SERVICE_URLS_PREF, LocalServer.serviceUrlsPref()).commit();
        return base;
    }
}
