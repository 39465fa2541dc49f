package com.melnevex.buffet;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixvavel.gapp.m.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils2;
import melnevex.lib.ImageCacheManager;
import melnevex.lib.network.StorageManager;
import melnevex.lib.v3.app.AppConfig;

/**
 * The application: sets up at start what the rest of the code reads (the device id, configuration,
 * storage folders, the image loader) and holds the Google Analytics trackers.
 */
public class AppLoader extends AnalyticsApplication {

    /** The app code this build ships with; a corporate sign-in may switch AppConfig to another. */
    public static String appCode = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // This device's id: sign-in, register, redeem, reports and My devices read it (some once, as their class loads).
        StorageManager.storageLabel = CommonUtils.getDeviceId(this);
        AppConfig config = AppConfig.init(this);
        appCode = config.getAppId();

        StorageManager.setAppKey(appCode);
        StorageManager.configureAppName(config.getFolderName());
        StorageManager.loadRootPath(this);
        // The reader's screen sizes, measured on a first run, are kept next to the content.
        File screenConfig = new File(StorageManager.getRootDir(), "config.txt");
        if (screenConfig.exists()) {
            AppUtils2.loadScreenConfig(screenConfig);
        }

        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new ImageCacheManager.EncryptedFileDownloader(this)).build());
        // Its display options need the main thread's looper (see ImageCacheManager).
        ImageCacheManager.getInstance();
        // Conversion events (EventTracker) go to the tracker this build names; none when empty.
        StorageManager.downloadUrl = getString(R.string.event_tracker_url);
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
