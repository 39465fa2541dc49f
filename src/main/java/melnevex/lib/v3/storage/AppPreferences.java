/*
 * Reads and writes app and debug settings in the default SharedPreferences through static helpers,
 * so every caller shares one preference file keyed by the constants below. Boolean flags are read
 * with a false default and reset by writing false. The issue-check interval is stored as a string
 * of seconds and returned in milliseconds. The nested class keeps a map of service URL settings as
 * one Gson JSON string: saveServiceUrlsGson writes it and loadServiceUrls parses it back.
 * Listeners registered here are told of changes to any key in that file.
 */
package melnevex.lib.v3.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

import melnevex.lib.entity.debug.config.ServiceUrlConfig;
import melnevex.lib.v3.app.AppConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AppPreferences {
    public static final String PREF_DISABLE_HTTPS = "pref_disable_https";
    public static final String PREF_VERIFY_APPSETTINGS = "pref_verify_appsettings";
    public static final String PREF_HELP_SHIFT_DEBUG = "pref_help_shift_debug";
    public static final String PREF_INAPP_CONSUMABLE = "pref_set_inapp_product_to_consumable";
    public static final String PREF_ISSUE_FREQUENCY_CHECK = "pref_new_issue_frequency_checking";
    public static final String DEFAULT_ISSUE_FREQUENCY = "3600";
    public static final String PREF_SHOW_CACHE_PURCHASE_LOG = "pref_show_cache_purchase_log";
    public static final String PREF_SHOW_HELP_SHIFT_LOG = "pref_show_help_shift_log";
    public static final String PREF_DISABLE_CATALOGS = "pref_disable_catalogs";
    public static final String PREF_TEST_IXVAVEL = "pref_test_ixvavel";
    public static final String PREF_TEST_SKILLLANE = "pref_test_skilllane";

    /**
     * Only the HTTPS flag is reset; the catalogs flag and all other keys keep their values.
     */
    public static void resetDebugSettings(Context ctx) {
        clearHttpsFlag(ctx);
    }

    public static boolean isHttpsDisabled(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean(PREF_DISABLE_HTTPS, false);
    }

    public static void clearHttpsFlag(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes false rather than removing the key, and isHttpsDisabled reads false either way.
        // apply updates the in-memory values at once and saves them to disk in the background.
        p.edit().putBoolean(PREF_DISABLE_HTTPS, false).apply();
    }

    public static void clearCatalogsFlag(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Same pattern as clearHttpsFlag: the key stays present and holds false.
        p.edit().putBoolean(PREF_DISABLE_CATALOGS, false).apply();
    }

    // The stored value is in seconds.
    public static int getIssueCheckIntervalMs(Context context) {
        // The value is kept as a string, so the default here is the string "3600" rather than a
        // number.
        String sec = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ISSUE_FREQUENCY_CHECK, DEFAULT_ISSUE_FREQUENCY);
        // parseInt throws NumberFormatException if the stored string is not a whole number.
        int i = Integer.parseInt(sec);
        // Example: the default of 3600 seconds gives 3,600,000 ms. The product is computed as an
        // int, so stored values above 2147483 seconds overflow.
        return i * 1000;
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference for callbacks to keep arriving. Pair each call with unregisterPrefListener.
     */
    public static void registerPrefListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPrefListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Stores a map of debug service URL entries as a single JSON string under
     * PREF_SERVICE_URL_GSON_INFO.
     */
    public static class DebugServiceUrls {
        public static final String PREF_SWITCH_SERVICE_URL = "pref_switch_service_url";
        public static final String PREF_SERVICE_URL_GSON_INFO = "pref_switch_service_url_gson_info";

        public static final String DEBUG_URL_ACCOUNT_KEY = "key_debug_url_account_service";
        public static final String DEBUG_URL_CATALOG_KEY = "key_debug_url_catalog_service";
        public static final String DEBUG_URL_ANALYTIC_KEY = "key_debug_url_analytic_service";
        public static final String DEBUG_URL_SHOPV4_KEY = "key_debug_url_shopv4_service";
        public static final String DEBUG_URL_USERAPI_KEY = "key_debug_url_userapi_service";
        public static final String DEBUG_URL_USERLIBRARY_KEY = "key_debug_url_userlibrary_service";
        public static final String DEBUG_URL_STORE_KEY = "key_debug_url_store_service";
        public static final String DEBUG_URL_BOOKSERVICE_KEY = "key_debug_url_bookservice_service";
        public static final String DEBUG_URL_AUDIOCATALOG_KEY = "key_debug_url_audiocatalog_service";
        public static final String DEBUG_URL_MESSAGEAPI_KEY = "key_debug_url_messageapi_service";
        public static final String DEBUG_URL_PAYMENT_REDEEM_GOOGLEPLAY_KEY = "key_debug_url_payment_redeem_googleplay";
        public static final String DEBUG_URL_LOG_API_KEY = "key_debug_url_log_api_service";
        public static final String DEBUG_URL_AUUSERAPI_KEY = "key_debug_url_auuserapi_service";
        public static final String DEBUG_URL_PAYSBUY_KEY = "key_debug_url_payment_paysbuy_service";
        public static final String DEBUG_URL_OMISE_KEY = "key_debug_url_payment_omise_service";
        public static final String DEBUG_URL_COUNTERSERVICE_KEY = "key_debug_url_payment_counterservice_service";
        public static final String DEBUG_URL_PAYMENT_CENTER_KEY = "key_debug_url_payment_center_service";
        public static final String DEBUG_URL_CONTENT_API_KEY = "key_debug_url_content_api_service";
        public static final String DEBUG_URL_2C2P_PAYMENT_KEY = "key_debug_url_2c2p_payment_service";
        public static final String DEBUG_URL_REPORT_PROBLEM_KEY = "key_debug_url_report_problem_service";

        /**
         * Takes its Context from AppConfig rather than from a parameter, so AppConfig must be set
         * up before this is called. Returns an empty map when nothing is stored. Otherwise the
         * stored JSON object becomes a map whose iteration order follows the key order in the
         * JSON.
         */
        public static LinkedHashMap<String, ServiceUrlConfig> loadServiceUrls() {
            LinkedHashMap<String, ServiceUrlConfig> map = new LinkedHashMap<>();
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getAppContext());
            if (p == null) {
                return map;
            }
            String debugInfo = p.getString(PREF_SERVICE_URL_GSON_INFO, "");
            if (!TextUtils.isEmpty(debugInfo)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // ServiceUrlConfig values instead of plain nested maps.
                Type type = new TypeToken<LinkedHashMap<String, ServiceUrlConfig>>() {
                }.getType();
                // Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
                map = gson.fromJson(debugInfo, type);
            }
            return map;
        }

        /**
         * Stores the string as given, without checking that it parses. loadServiceUrls expects a
         * JSON object that maps names to ServiceUrlConfig.
         */
        public static void saveServiceUrlsGson(Context context, String jsonDebugInfo) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            p.edit().putString(PREF_SERVICE_URL_GSON_INFO, jsonDebugInfo).apply();
        }
    }
}
