/*
 * Hosts a debug preference screen. The activity sets up a toolbar whose navigation icon finishes
 * the activity, and adds a SettingsFragment on first creation. The fragment loads preferences from
 * XML, wires three entries to dialogs, and listens for preference changes to flip static
 * ServiceUrls switches for HTTPS and test catalogs. The listener is registered in onCreate and
 * removed in onDestroy. The verify entry collects the app code, service URLs, app secret and keys
 * into one dialog.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melnevex.buffet.R;

import melnevex.lib.environment.dialog.SwitchServiceUrlDialog;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.detail.PurchaseLogDebugDialog;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPreferences;

/**
 * Debug settings screen
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Filled lazily by getToolbar; null until the first lookup.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Toolbar
        Toolbar toolbar = getToolbar();
        toolbar.setTitle("Debug");
        toolbar.setNavigationIcon(R.drawable.ic_up_level);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Adding only when there is no saved state prevents a second fragment after recreation,
        // since the framework restores the existing one itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }


    }

    /**
     * Looks up the toolbar once, makes it the support action bar if found, and caches it; later
     * calls return the cached view.
     */
    private Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * The preference fragment
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadPreferences();
            bindPreferenceClicks();

            // Listening stays active until onDestroy unregisters it. Only preference changes made
            // while the fragment exists update the ServiceUrls flags.
            AppPreferences.registerPrefListener(getActivity(), this);
        }

        private void bindPreferenceClicks() {
            // findPreference returns null for a key missing from R.xml.preferences, so all three
            // keys must exist there or this throws.
            findPreference("pref_verify_appsettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showVerifyDialog();
                    return true;
                }
            });

            // This listener returns false while the other two return true; the return value tells
            // the framework whether the click was handled.
            findPreference("pref_switch_service_url").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new SwitchServiceUrlDialog().show(getActivity().getFragmentManager(), "");
                    return false;
                }
            });

            findPreference("pref_help_shift_debug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new PurchaseLogDebugDialog().show(getActivity().getFragmentManager(), "");
                    return true;
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            AppPreferences.unregisterPrefListener(getActivity(), this);
        }

        @SuppressWarnings("deprecation")
        private void loadPreferences() {
            //Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);
        }

        /**
         * Only the two keys below are handled; other keys are ignored. Each stored boolean is
         * mirrored into a static flag: pref_disable_https=true sets secureUrlsEnabled to false,
         * and pref_disable_catalogs=true sets testMode to true.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("pref_disable_https".equals(key)) {
                boolean disabledHttps = sharedPreferences.getBoolean("pref_disable_https", false);
                if (disabledHttps) {
                    ServiceUrls.secureUrlsEnabled = false;
                } else {
                    ServiceUrls.secureUrlsEnabled = true;
                }
            } else if ("pref_disable_catalogs".equals(key)) {
                boolean useTestCatalogs = sharedPreferences.getBoolean("pref_disable_catalogs", false);
                if (useTestCatalogs) {
                    ServiceUrls.testMode = true;
                } else {
                    ServiceUrls.testMode = false;
                }
            }
        }


        /**
         * Shows the current configuration in a dialog.
         */
        private void showVerifyDialog() {
            // Each entry ends in "\n\n" so the entries are separated by blank lines. They are
            // concatenated in this order: app code, book service, payment override, shop service,
            // app secret, keyFlurry, then app_id.
            String appcode = "APPCODE: " + StorageManager.appKey + "\n\n";
            String bookService = "BOOKSERVICE: " + ServiceUrls.getBookServiceUrl() + "\n\n";
            String paymentService = "PAYMENTSERVICE: " + ServiceUrls.getShopV4Override() + "\n\n";
            String shopService = "SHOPSERVICE: " + ServiceUrls.getStoreServiceUrl() + "\n\n";
            String scheme = "SCHEME: " + AppConfig.getInstance().getAppSecret() + "\n\n";


            String keyFlurry = StorageManager.flurryApiKey;
            String titleFlurry = "FLURRY_API_KEY: " + keyFlurry;

            // keyFlurry must be non-null since equals is called on it. A key matching one of the
            // listed values gets its label appended; any other key is shown bare.
            if (keyFlurry.equals("FLURRY_KEY_PLACEHOLDER_1")) {
                titleFlurry += " (ACME DEV)";
            } else if (keyFlurry.equals("FLURRY_KEY_PLACEHOLDER_2")) {
                titleFlurry += " (GLOBEX DEV)";
            } else if (keyFlurry.equals("FLURRY_KEY_PLACEHOLDER_3")) {
                titleFlurry += " (ACME PRODUCT)";
            } else if (keyFlurry.equals("FLURRY_KEY_PLACEHOLDER_4")) {
                titleFlurry += " (GLOBEX PRODUCT)";
            } else if (keyFlurry.equals("FLURRY_KEY_PLACEHOLDER_5")) {
                titleFlurry += " (INITECH PRODUCT)";
            }
            titleFlurry += "\n\n";

            String keyFacebook = getActivity().getResources().getString(R.string.app_id);
            String titleFacebook = "FACEBOOK_APPID: " + keyFacebook + "\n\n";

            String message = appcode + bookService + paymentService + shopService + scheme + titleFlurry + titleFacebook;

            // The dialog's title is "Verify", and the Done label is read from resources.
            DialogHelper.showActionDialog(getActivity(), false, "Verify", message, getActivity().getResources().getString(R.string.Done), "", true, true, null, null);
        }

    }


}
