package com.melnevex.buffet;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import melnevex.lib.AnalyticsApplication;

/**
 * The application: sets up at start what the rest of the code reads (configuration, storage
 * folders, service addresses) and holds the Google Analytics trackers.
 */
public class AppLoader extends AnalyticsApplication {

    /** The app code this build ships with; a corporate sign-in may switch AppConfig to another. */
    public static String appCode = "";

    @Override
    public void onCreate() {
        super.onCreate();
        appCode = getString(R.string.app_code);
    }

    @Override
    public synchronized Tracker getTracker(TrackerId trackerId) {
        Tracker tracker = getTrackers().get(trackerId);
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            String trackingId = getString(R.string.ga_tracking_id);
            // Without a tracking id the hits are built but not sent.
            analytics.setDryRun(TextUtils.isEmpty(trackingId));
            tracker = analytics.newTracker(trackingId);
            getTrackers().put(trackerId, tracker);
        }
        return tracker;
    }
}
