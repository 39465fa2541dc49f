/*
 * Base activity that owns a lazily created PageAnalytics tracker and drives it from the lifecycle.
 * When the localization resource flag is set, it applies the saved language before onCreate, and
 * it recreates the activity on resume if the saved language no longer matches. setLanguage saves a
 * new code, marks the Intent with an extra and recreates. Subclasses supply the Google Analytics
 * screen name and restoreCore, which runs on configuration changes.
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

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.R;
import melnevex.lib.config.AppConstants;
import melnevex.lib.util.LanguagePreferences;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;

public abstract class ObAppCompatActivity extends AppCompatActivity {

    /**
     * Same string value as the marker key in ObMeFragmentActivity.
     */
    private static final String KEY_ACTIVIY_LOCALE_CHANGED = "activity_locale_changed"; //$NON-NLS-1$

    private PageAnalytics _tracker;
    private boolean _isRefreshView = true;
    private String currentLanguage;
    private boolean isLocalizationChanged = false;
    protected LanguagePreferences languageSettingManager = new LanguagePreferences();

    public PageAnalytics getTracker() {
        // The first call creates the tracker and sets user details once. onStart makes that call,
        // so onResume, onPause and onStop can read _tracker directly, because Android runs them
        // only after onStart.
        if (_tracker == null) {
            _tracker = new PageAnalytics(this);
            _tracker
                    .setUserDetails(AppConstants.USER_CATEGORY, UserManager.getInstance().getUserPath());
        }
        return _tracker;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getTracker().startTracking();
    }

    @Override
    protected void onStop() {
        _tracker.stopTracking();
        super.onStop();
    }

    protected abstract String getGoogleAnalyticsScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate so that resources loaded during and after it
        // use the saved language. checkBeforeLocaleChanging then consumes the marker extra left by
        // setLanguage.
        final boolean isLanguageMustSetup = AppConfig.getInstance().getAppContext().getResources()
                .getBoolean(R.bool.melnevex_ui_support_localization);
        if (isLanguageMustSetup) {
            setupLanguage();
            checkBeforeLocaleChanging();
        }

        super.onCreate(savedInstanceState);

        if (!isTablet(this)) {
        }
    }

    @Override
    protected void onPause() {
        _tracker.pauseTracking();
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

        _tracker.resumeTracking();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final boolean isLanguageMustSetup = AppConfig.getInstance().getAppContext().getResources()
                .getBoolean(R.bool.melnevex_ui_support_localization);
        // Re-applies the saved language and refreshes currentLanguage before the base class
        // handles the new configuration.
        if (isLanguageMustSetup) {
            setupLanguage();
        }
        super.onConfigurationChanged(newConfig);

        // _isRefreshView starts true and nothing here changes it, so restoreCore runs after each
        // configuration change this activity handles itself.
        if (_isRefreshView) {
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

    protected void sendGoogleAnalytics() {
        // The cast throws ClassCastException unless the app's Application is an
        // AnalyticsApplication; the screen name stays set on the shared tracker for later hits.
        Tracker t = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getGoogleAnalyticsScreenName());
        // Send the hit.
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public final void setLanguage(String languageCode) {
        // Example: with "en" saved, a call with "EN" lowercases to "en" and counts as a duplicate,
        // so nothing is saved and the activity is not recreated.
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
        if (getIntent().getBooleanExtra(KEY_ACTIVIY_LOCALE_CHANGED, false)) {
            isLocalizationChanged = true;
            getIntent().removeExtra(KEY_ACTIVIY_LOCALE_CHANGED);
        }
    }

    /**
     * Only the argument is lowercased, using the device default locale; a null argument throws
     * NullPointerException.
     */
    private boolean isDuplicatedLanguageSetting(String languageCode) {
        return (languageCode.toLowerCase(Locale.getDefault())
                .equals(languageSettingManager.getSavedLanguage(this)));
    }

    private void notifyLanguageChanged() {
        // The extra survives recreate because the new instance receives this same Intent, which
        // lets checkBeforeLocaleChanging see that the restart came from a language change.
        getIntent().putExtra(KEY_ACTIVIY_LOCALE_CHANGED, true);
        recreate();
    }

    private void checkLocaleChange() {
        final String recentLanguage = languageSettingManager.getSavedLanguage(this)
                .toLowerCase(Locale.getDefault());
        // setupLanguage set currentLanguage in onCreate under the same resource flag, so it is
        // non-null here; for example, saved "th" against current "en" recreates the activity.
        if (!recentLanguage.equals(currentLanguage.toLowerCase(Locale.getDefault()))) {
            recreate();
        }
    }

    private void checkAfterLocaleChanging() {
        // Clears the flag raised in checkBeforeLocaleChanging, so it stays true only between
        // onCreate and the first posted resume check.
        if (isLocalizationChanged) {
            isLocalizationChanged = false;
        }
    }
}
