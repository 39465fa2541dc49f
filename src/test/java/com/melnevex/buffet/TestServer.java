package com.melnevex.buffet;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melnevex.buffet.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Points the app at the local server: starts it (once per JVM) and writes the service-URL table that
 * ServiceUrls reads (default preferences, AppPreferences.DebugServiceUrls.PREF_SERVICE_URL_GSON_INFO),
 * every service set to its custom URL on 127.0.0.1. Call it before the code builds its first request.
 * It also creates the app's spice services (the manifest's RoboSpice services), so that a SpiceManager's
 * bindService reaches a running service under Robolectric as it does on a device.
 */
public final class TestServer {
    /** The preference key ServiceUrls reads its per-service URL settings from. */
    public static final String SERVICE_URLS_PREF = "pref_switch_service_url_gson_info";

    private TestServer() {
    }

    /** The manifest's spice services, which the request managers bind to. */
    private static final String[] SPICE_SERVICES = {
            "com.octo.android.robospice.JacksonSpringAndroidSpiceService",
            "melnevex.lib.ookbeeme.service.JsonSpiceService",
            "melnevex.lib.ookbeeme.service.ObJsonSpiceService"};

    /** Starts the server, writes the preference, binds the spice services and returns the server's base URL. */
    public static String start(Context context) {
        String base = LocalServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SERVICE_URLS_PREF, LocalServer.serviceUrlsPref()).commit();
        Application app = (Application) context.getApplicationContext();
        for (String name : SPICE_SERVICES) {
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                ComponentName component = new ComponentName(app, cls);
                Service service = Robolectric.buildService(cls).create().get();
                // per intent: the plain form sets one service for every bindService, the last one set
                Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), component,
                        service.onBind(new Intent().setComponent(component)));
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        return base;
    }
}
