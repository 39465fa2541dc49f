/*
 * Shows a dialog fragment for choosing between Thai and English as the app language. onCreateView
 * binds the views, wires the click handlers, reads the stored language into savedLanguage and
 * highlights it. Each tap highlights one row, records the choice in thaiSelected and enables the
 * change button only when the choice differs from savedLanguage. Confirming opens a restart
 * prompt. On OK, after a two-second progress dialog, the choice is written to preferences and the
 * app is relaunched from the splash screen once the process ends.
 */
package melnevex.lib.ookbeeme.utils;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.Observable;

import melnevex.lib.analytic.BaseFragment;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.Splashscreen;
import melnevex.lib.v3.storage.AppPrefs;

public class LanguageSettingDialog extends BaseFragment {

    private ApiServiceManager apiManager = new ApiServiceManager();
    private LinearLayout thaiLayout;
    private LinearLayout englishLayout;
    private LinearLayout titleLayout;
    private TextView cancelButton;
    private TextView changeButton;

    /**
     * Set by highlightThai and highlightEnglish, so the last highlighted row is what saveLanguage
     * writes when the restart is confirmed.
     */
    private boolean thaiSelected;
    private int selectedLanguage = -1;
    /**
     * Language stored when the view was created. updateConfirmButton compares every new choice
     * against it, so picking it again disables the change button.
     */
    private int savedLanguage;

    /**
     * These values are compared with the int from getCurrentLanguage, so selectLanguage shows any
     * stored value other than 0 as English.
     */
    private static int LANGUAGE_THAI = 0;
    private static int LANGUAGE_ENGLISH = 1;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty, so this fragment does no lazy loading.
     */
    @Override
    protected void onLazyLoad() {

    }

    public void setSelectedLanguage(int selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Removes the window title so the layout's own title bar is the only header. Window
        // features have to be requested before content is added to the window, which is why this
        // is done here.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().getAttributes().windowAnimations = R.style.FadeWindowAnimation;
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.language_setting_left_menu, container);
        bindViews(rootView);

        setClickListeners();

        // Runs after bindViews because highlighting needs the layouts. savedLanguage is assigned
        // before selectLanguage, so the change button starts disabled on the stored language.
        savedLanguage = getCurrentLanguage();
        selectLanguage(savedLanguage);

        return rootView;
    }

    private void bindViews(View rootView) {
        thaiLayout = (LinearLayout) rootView.findViewById(R.id.lin_thai_lng);
        englishLayout = (LinearLayout) rootView.findViewById(R.id.lin_eng_lng);
        changeButton = (TextView) rootView.findViewById(R.id.text_button_change);
        cancelButton = (TextView) rootView.findViewById(R.id.text_button_cancel);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.linTitle);
    }

    private void setClickListeners() {
        titleLayout.setBackgroundColor(getResources().getColor(R.color.bg_melnevex_me));
        thaiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLanguage(LANGUAGE_THAI);
            }
        });

        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLanguage(LANGUAGE_ENGLISH);
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestartDialog();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without writing anything, so the stored language stays
                // unchanged.
                getDialog().cancel();
            }
        });
    }

    /**
     * Saves only one of two values: Thai when thaiSelected is true, and English otherwise.
     */
    private void saveLanguage() {
        if (thaiSelected) {
            AppPrefs.LanguageSettings.setLanguage(getContext().getApplicationContext(), AppPrefs.LanguageSettings.Language.THAI_LANGUAGE, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE);
        } else {
            AppPrefs.LanguageSettings.setLanguage(getContext().getApplicationContext(), AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE);
        }
    }

    public int getCurrentLanguage() {
        // Reads the stored value with English as the default and maps it to the Thai enum only if
        // it equals the Thai code. Otherwise it maps to English. For example, with nothing stored
        // the first read gives the English default, prefLang becomes English, and the second read
        // returns that same default.
        AppPrefs.LanguageSettings.Language prefLang = AppPrefs.LanguageSettings.getLanguage(getContext().getApplicationContext(), AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE)
                == AppPrefs.LanguageSettings.Language.THAI_LANGUAGE.getCode()? AppPrefs.LanguageSettings.Language.THAI_LANGUAGE : AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE;
        return AppPrefs.LanguageSettings.getLanguage(getContext().getApplicationContext(), prefLang , AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE);
    }

    private void selectLanguage(int languageSetting) {
        if (languageSetting == LANGUAGE_THAI) {
            highlightThai();
        } else {
            highlightEnglish();
        }

        updateConfirmButton(languageSetting);
    }

    private void updateConfirmButton(int languageSetting) {
        // For example, if savedLanguage is 0 (Thai), tapping Thai disables the button and tapping
        // English enables it.
        if (languageSetting == savedLanguage) {
            changeButton.setEnabled(false);
            changeButton.setTextColor(getResources()
                    .getColor(R.color.text_footer_me_enable));
        } else {
            changeButton.setEnabled(true);
            changeButton.setTextColor(getResources()
                    .getColor(R.color.txtDropdownColor));
        }
    }

    private void highlightThai() {
        thaiLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector_language));
        englishLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        thaiSelected = true;
    }

    private void highlightEnglish() {
        englishLayout.setBackgroundColor(getResources().getColor(R.color.blue_selector_language));
        thaiLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        thaiSelected = false;
    }

    private void showRestartDialog() {
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.Restart))
                .setMessage(getResources().getString(R.string.melnevex_buffet_will_restart))
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The progress dialog stays up for the 2000 ms delay. The save, dismissal
                        // and restart all run inside the delayed runnable, so nothing is saved
                        // until the delay ends.
                        progressDialog = ProgressDialog.show(getContext(), null, getResources().getString(R.string.please_wait));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveLanguage();
                                progressDialog.dismiss();
                                restartApp();
                            }
                        }, 2000);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    // Schedules the splash screen shortly ahead, then kills the process so the app starts again
    private void restartApp() {

        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Uses an RTC alarm 250 ms ahead that fires a PendingIntent for Splashscreen. It is
        // registered with the system before the process ends, so the relaunch still happens after
        // the process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 250, PendingIntent.getActivity(getContext(), 0, new Intent(getActivity(), Splashscreen.class), 0));
        // Closes the dialog and releases the API manager before the process ends.
        getDialog().dismiss();
        apiManager.release();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @Override
    protected String getScreenName() {
        // Returns no screen name for this fragment.
        return null;
    }

    @Override
    public void update(Observable observable, Object o) {

    }
}
