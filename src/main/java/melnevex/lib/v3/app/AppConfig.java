package melnevex.lib.v3.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;
import java.lang.ref.WeakReference;

import melnevex.lib.R;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.util.LanguagePreferences;
import melnevex.lib.v3.request.manager.RequestManager;

/**
 * The app's configuration singleton. The Application calls init once at start; the ids and the
 * deep-link scheme come from the config_* resources, the directories from StorageManager.
 */
public class AppConfig {

    /**
     * The app's own folder name (config_folder_name), set by init.
     */
    public static String FolderName;

    private static AppConfig instance;

    private Application application;
    private WeakReference<FragmentActivity> currentActivity;
    private String appId;
    private String appCode;
    private String meId;
    private String playboxId;
    private String latestVersionId;
    private String appSecret;
    private String flavorName;
    private boolean pending;
    private final ImageOptions imageOptions = new ImageOptions();
    private ServiceConfig serviceConfig;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads the configured values and follows the activities so getActivity returns the one in
     * front.
     */
    public static AppConfig init(Application application) {
        AppConfig config = getInstance();
        config.application = application;
        config.appId = application.getString(R.string.config_app_id);
        config.appCode = config.appId;
        config.meId = application.getString(R.string.config_me_id);
        config.playboxId = application.getString(R.string.config_playbox_id);
        config.latestVersionId = application.getString(R.string.config_latest_version_id);
        config.appSecret = application.getString(R.string.config_app_secret);
        config.flavorName = application.getString(R.string.config_flavor_name);
        FolderName = application.getString(R.string.config_folder_name);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                setCurrent(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                setCurrent(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (instance.currentActivity != null && instance.currentActivity.get() == activity) {
                    instance.currentActivity = null;
                }
            }
        });
        return config;
    }

    private static void setCurrent(Activity activity) {
        if (activity instanceof FragmentActivity) {
            instance.currentActivity = new WeakReference<>((FragmentActivity) activity);
        }
    }

    public Application getApplication() {
        return application;
    }

    public Context getAppContext() {
        return application.getApplicationContext();
    }

    /**
     * The activity created or resumed last that is still alive, or null.
     */
    public FragmentActivity getActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * A corporate sign-in switches the app code away from the app id.
     */
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public boolean isAppIdChanged() {
        return appCode != null && !appCode.equals(appId);
    }

    public String getMeId() {
        return meId;
    }

    public String getPlayboxId() {
        return playboxId;
    }

    public String getLatestVersionId() {
        return latestVersionId;
    }

    /**
     * The scheme of the app's deep links.
     */
    public String getAppSecret() {
        return appSecret;
    }

    public String getFlavorName() {
        return flavorName;
    }

    public String getFolderName() {
        return FolderName;
    }

    public String getAppName() {
        return application.getString(R.string.app_name);
    }

    public String getVersionName() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The saved language code ("th" or "en").
     */
    public String getUserKey() {
        return new LanguagePreferences().getSavedLanguage(getAppContext());
    }

    public File getAppDirectory() {
        return StorageManager.getAppDir();
    }

    public File getDataDirectory() {
        return getAppContext().getFilesDir();
    }

    public ImageOptions getImageOptions() {
        return imageOptions;
    }

    public ServiceConfig getServiceConfig() {
        if (serviceConfig == null) {
            serviceConfig = new ServiceConfig();
        }
        return serviceConfig;
    }

    /**
     * Runs requests on the shared spice manager of getServiceConfig.
     */
    public RequestManager getRequestManager() {
        return RequestManager.getInstance();
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * True when the app may write to external storage. Otherwise, with a request code of 0 or
     * more, the permission is asked for.
     */
    public boolean hasStoragePermission(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (activity != null && requestCode >= 0) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }

    /**
     * Display options for the image loader.
     */
    public static class ImageOptions {

        public DisplayImageOptions build() {
            return build(true, true);
        }

        /** The options most images are shown with (the same as build()). */
        public DisplayImageOptions getDisplayOptions() {
            return build();
        }

        public DisplayImageOptions getDefaultOptions() {
            return build();
        }

        public DisplayImageOptions build(boolean cacheInMemory, boolean cacheOnDisk) {
            return builder(cacheInMemory, cacheOnDisk).build();
        }

        /**
         * Shows the image while loading, for an empty url and on failure.
         */
        public DisplayImageOptions withDefaultImage(int imageRes) {
            return builder(true, true).showImageOnLoading(imageRes).showImageForEmptyUri(imageRes)
                    .showImageOnFail(imageRes).build();
        }

        private DisplayImageOptions.Builder builder(boolean cacheInMemory, boolean cacheOnDisk) {
            return new DisplayImageOptions.Builder().cacheInMemory(cacheInMemory).cacheOnDisk(cacheOnDisk)
                    .bitmapConfig(Bitmap.Config.RGB_565);
        }
    }

    /**
     * The shared request service and the addresses it talks to.
     */
    public class ServiceConfig {
        private final CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);

        public String getConfigUrl() {
            return ServiceUrls.getUserServiceUrl();
        }

        public String getEndpoint() {
            return ServiceUrls.getBookServiceUrl();
        }

        public String getAppKey() {
            return StorageManager.appKey;
        }

        /**
         * Started with the app context on first use, so it lives as long as the app.
         */
        public CallbackSpiceManager getSpiceManager() {
            if (!spiceManager.isStarted()) {
                spiceManager.start(getAppContext());
            }
            return spiceManager;
        }
    }
}
