/*
 * Builds one row for each entry of KEYS: a label, a Live/Dev/Custom radio group and a url field,
 * filled from the table DebugServiceUrls.loadServiceUrls() returns. The row widgets are kept in
 * arrays indexed like KEYS, so save() can read them back only after onCreateDialog has built them.
 * OK calls save(), which writes a fresh table for all keys as one Gson string. Cancel leaves the
 * saved table as it was.
 */
package melnevex.lib.environment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import melnevex.lib.entity.debug.config.ServiceUrlConfig;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.v3.storage.AppPreferences.DebugServiceUrls;

/**
 * Debug dialog of the settings screen: for each service, live, dev or a custom address, saved as
 * the debug service url table (DebugServiceUrls) that ServiceUrls reads.
 */
public class SwitchServiceUrlDialog extends DialogFragment {

    /**
     * The order here fixes the row order, the array indexes and the order of the saved table.
     */
    static final String[] KEYS = {
            DebugServiceUrls.DEBUG_URL_ACCOUNT_KEY, DebugServiceUrls.DEBUG_URL_CATALOG_KEY,
            DebugServiceUrls.DEBUG_URL_ANALYTIC_KEY, DebugServiceUrls.DEBUG_URL_SHOPV4_KEY,
            DebugServiceUrls.DEBUG_URL_USERAPI_KEY, DebugServiceUrls.DEBUG_URL_USERLIBRARY_KEY,
            DebugServiceUrls.DEBUG_URL_STORE_KEY, DebugServiceUrls.DEBUG_URL_BOOKSERVICE_KEY,
            DebugServiceUrls.DEBUG_URL_AUDIOCATALOG_KEY, DebugServiceUrls.DEBUG_URL_MESSAGEAPI_KEY,
            DebugServiceUrls.DEBUG_URL_PAYMENT_REDEEM_GOOGLEPLAY_KEY, DebugServiceUrls.DEBUG_URL_LOG_API_KEY,
            DebugServiceUrls.DEBUG_URL_AUUSERAPI_KEY, DebugServiceUrls.DEBUG_URL_PAYSBUY_KEY,
            DebugServiceUrls.DEBUG_URL_OMISE_KEY, DebugServiceUrls.DEBUG_URL_COUNTERSERVICE_KEY,
            DebugServiceUrls.DEBUG_URL_PAYMENT_CENTER_KEY, DebugServiceUrls.DEBUG_URL_CONTENT_API_KEY,
            DebugServiceUrls.DEBUG_URL_2C2P_PAYMENT_KEY, DebugServiceUrls.DEBUG_URL_REPORT_PROBLEM_KEY};

    /**
     * Parallel to KEYS: choices[i] and customUrls[i] belong to KEYS[i].
     */
    private final RadioGroup[] choices = new RadioGroup[KEYS.length];
    private final EditText[] customUrls = new EditText[KEYS.length];

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LinkedHashMap<String, ServiceUrlConfig> current = DebugServiceUrls.loadServiceUrls();

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < KEYS.length; i++) {
            ServiceUrlConfig config = current.get(KEYS[i]);

            TextView label = new TextView(context);
            label.setText(KEYS[i]);
            rows.addView(label);

            choices[i] = new RadioGroup(context);
            choices[i].setOrientation(LinearLayout.HORIZONTAL);
            String[] names = {"Live", "Dev", "Custom"};
            for (int type = ServiceUrlConfig.LIVE; type <= ServiceUrlConfig.CUSTOM; type++) {
                RadioButton button = new RadioButton(context);
                // A button's id is its type plus one, so Live, Dev and Custom get ids 1, 2 and 3;
                // save() subtracts one to get the type back.
                button.setId(type + 1);
                button.setText(names[type]);
                choices[i].addView(button);
            }
            // A key with no saved entry starts on Live; a saved Dev entry checks id 2.
            choices[i].check((config == null ? ServiceUrlConfig.LIVE : config.getServiceType()) + 1);
            rows.addView(choices[i]);

            customUrls[i] = new EditText(context);
            customUrls[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            customUrls[i].setHint("http://");
            // The field is prefilled only when a custom url was saved, whichever type was chosen.
            if (config != null && config.getCustomUrl() != null) {
                customUrls[i].setText(config.getCustomUrl());
            }
            rows.addView(customUrls[i]);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);

        return new AlertDialog.Builder(context)
                .setTitle("Switch service url")
                .setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .create();
    }

    /**
     * A custom address goes over https only when it says so; live and dev keep the screen's https
     * setting.
     */
    void save() {
        // A new map, so the saved table holds exactly the KEYS entries, in KEYS order; any other
        // key in the old table is not written back.
        LinkedHashMap<String, ServiceUrlConfig> table = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            int type = choices[i].getCheckedRadioButtonId() - 1;
            // The url is kept even for Live or Dev, so a custom address survives switching away
            // from Custom and back.
            String url = customUrls[i].getText().toString().trim();
            boolean secure = type == ServiceUrlConfig.CUSTOM ? url.startsWith("https://") : ServiceUrls.secureUrlsEnabled;
            table.put(KEYS[i], new ServiceUrlConfig(KEYS[i], type, url, secure));
        }
        DebugServiceUrls.saveServiceUrlsGson(getActivity(), new Gson().toJson(table));
    }
}
