/*
 * Base activity like ObAppCompatActivity, but with two lazily created trackers, a ScreenAnalytics
 * session tracker and a PageAnalytics screen tracker, both driven from the lifecycle. It registers
 * itself as an Observer of AnalyticsObservable from onCreate until onDestroy, so published events
 * reach update(Observable, Object), which concrete subclasses must implement. Language handling
 * works the same way: the saved locale is applied before onCreate, setLanguage saves and
 * recreates, and a posted check on resume recreates when the saved language changed.
 */
package melnevex.lib.analytic;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.Tracker;

import java.util.Locale;
import java.util.Observer;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.R;
import melnevex.lib.config.AppConstants;
import melnevex.lib.util.LanguagePreferences;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public abstract class ObMeFragmentActivity extends AppCompatActivity implements Observer {

    /**
     * Same string value as the marker key in ObAppCompatActivity.
     */
    private static final String KEY_ACTIVITY_LOCALE_CHANGED = "activity_locale_changed"; //$NON-NLS-1$

    private ScreenAnalytics sessionTracker;
    private PageAnalytics screenTracker;
    private String currentLanguage;
    private boolean isRefreshView = true;
    private boolean isLocalizationChanged = false;

    protected LanguagePreferences languageSettingManager = new LanguagePreferences();

    /**
     * Each getter creates its tracker on first use and sets user details only then. Every
     * lifecycle method below goes through the getters, so none of them depends on onStart having
     * run first.
     */
    public ScreenAnalytics getSessionTracker() {
        if (sessionTracker == null) {
            sessionTracker = new ScreenAnalytics(this);
            sessionTracker.setUserDetails(AppConstants.USER_CATEGORY,
                    UserManager.getInstance().getUserPath());
        }
        return sessionTracker;
    }

    public PageAnalytics getScreenTracker() {
        if (screenTracker == null) {
            screenTracker = new PageAnalytics(this);
            screenTracker.setUserDetails(AppConstants.USER_CATEGORY,
                    UserManager.getInstance().getUserPath());
        }
        return screenTracker;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session tracker starts before the screen tracker. onStop, onPause and onResume all
        // handle the screen tracker first, so the session tracker stops last.
        getSessionTracker().startTracking();
        getScreenTracker().startTracking();
    }

    @Override
    protected void onStop() {
        // super.onStop runs before the trackers stop, whereas onPause pauses them before calling
        // super.onPause.
        super.onStop();
        getScreenTracker().stopTracking();
        getSessionTracker().stopTracking();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final boolean isLanguageMustSetup = AppConfig.getInstance().getAppContext().getResources()
                .getBoolean(R.bool.melnevex_ui_support_localization);
        if (isLanguageMustSetup) {
            setupLanguage();
            checkBeforeLocaleChanging();
        }

        super.onCreate(savedInstanceState);
        // Registration happens after super.onCreate. AnalyticsObservable keeps a reference to this
        // activity until onDestroy removes it, so each live instance receives every published
        // event; Observable ignores a second registration of the same instance.
        AnalyticsObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Without this removal the singleton would keep the destroyed activity reachable and go on
        // calling update on it.
        AnalyticsObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        getScreenTracker().pauseTracking();
        getSessionTracker().pauseTracking();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final boolean isLanguageMustSetup = AppConfig.getInstance().getAppContext().getResources()
                .getBoolean(R.bool.melnevex_ui_support_localization);
        if (isLanguageMustSetup) {
            // Check the language once the activity has resumed
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    checkLocaleChange();
                    checkAfterLocaleChanging();
                }
            });
        }

        getScreenTracker().resumeTracking();
        getSessionTracker().resumeTracking();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final boolean isLanguageMustSetup = AppConfig.getInstance().getAppContext().getResources()
                .getBoolean(R.bool.melnevex_ui_support_localization);
        if (isLanguageMustSetup) {
            // Re-applies the saved language and refreshes currentLanguage before the base class
            // sees the new configuration.
            setupLanguage();
        }
        super.onConfigurationChanged(newConfig);
        // isRefreshView starts true and is never changed here, so restoreCore runs after every
        // configuration change handled by this activity.
        if (isRefreshView) {
            restoreData();
        }
    }

    private void restoreData() {
        restoreCore();
    }

    protected abstract void restoreCore();

    private boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.melnevex_ui_is_tablet);
    }

    protected abstract String getGoogleAnalyticsScreenName();

    protected void sendGoogleAnalytics() {
        // The cast throws ClassCastException unless the Application is an AnalyticsApplication;
        // the screen name remains set on the shared tracker afterwards.
        Tracker t = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getGoogleAnalyticsScreenName());
        // Send the hit.
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public final void setLanguage(String languageCode) {
        // Example: with "fr" saved, setLanguage("th") saves "th", marks the Intent and recreates,
        // while setLanguage("FR") does nothing.
        if (!isDuplicatedLanguageSetting(languageCode)) {
            languageSettingManager.setLanguage(this, languageCode);
            notifyLanguageChanged();
        }
    }

    public final String getLanguage() {
        return languageSettingManager.getSavedLanguage(this);
    }

    public final Locale getLocale() {
        return languageSettingManager.getLocale(this);
    }

    private void setupLanguage() {
        languageSettingManager.loadLanguage(getApplicationContext());
        Locale selectedLocale = languageSettingManager.getLocale(this);
        setupLocale(selectedLocale);
        currentLanguage = selectedLocale.getLanguage();
    }

    private void setupLocale(Locale locale) {
        updateLocaleConfiguration(this, locale);
    }

    private void updateLocaleConfiguration(Context context, Locale locale) {
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        context.getResources().updateConfiguration(configuration, metrics);
    }

    private void checkBeforeLocaleChanging() {
        if (getIntent().getBooleanExtra(KEY_ACTIVITY_LOCALE_CHANGED, false)) {
            isLocalizationChanged = true;
            getIntent().removeExtra(KEY_ACTIVITY_LOCALE_CHANGED);
        }
    }

    private boolean isDuplicatedLanguageSetting(String languageCode) {
        // Only the argument is lowercased, with the default locale; a null languageCode throws
        // NullPointerException.
        return (languageCode.toLowerCase(Locale.getDefault())
                .equals(languageSettingManager.getSavedLanguage(this)));
    }

    private void notifyLanguageChanged() {
        // recreate hands the same Intent to the new instance, so its onCreate finds this marker.
        getIntent().putExtra(KEY_ACTIVITY_LOCALE_CHANGED, true);
        recreate();
    }

    private void checkLocaleChange() {
        final String recentLanguage = languageSettingManager.getSavedLanguage(this)
                .toLowerCase(Locale.getDefault());
        // For example, if the saved language is now "de" while currentLanguage from onCreate is
        // "en", the activity is recreated.
        if (!recentLanguage.equals(currentLanguage.toLowerCase(Locale.getDefault()))) {
            recreate();
        }
    }

    private void checkAfterLocaleChanging() {
        // Resets the one-cycle flag from checkBeforeLocaleChanging after the first resume check.
        if (isLocalizationChanged) {
            isLocalizationChanged = false;
        }
    }
}
