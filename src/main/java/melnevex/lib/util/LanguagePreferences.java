/*
 * Maps between a language label held in memory and the stored language code. getSavedLanguage
 * reads the code and turns it into a label, setLanguage stores the enum for a label and caches
 * that label, and getLocale builds a Locale from the cached label.
 */
package melnevex.lib.util;

import android.content.Context;

import java.util.Locale;

import melnevex.lib.v3.storage.AppPrefs;

/**
 * The app language ("th" or "en") kept in AppPrefs.LanguageSettings; English until one is saved.
 */
public class LanguagePreferences {

    private String language;

    public void loadLanguage(Context context) {
        language = getSavedLanguage(context);
    }

    public String getSavedLanguage(Context context) {
        int code = AppPrefs.LanguageSettings.getLanguage(context, AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE,
                AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE);
        // Any stored code other than Thai's yields the English label, including the English
        // default when nothing is saved.
        return code == AppPrefs.LanguageSettings.Language.THAI_LANGUAGE.getCode()
                ? AppPrefs.LanguageSettings.Language.THAI_LANGUAGE.getLabel()
                : AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE.getLabel();
    }

    public void setLanguage(Context context, String languageCode) {
        // Matching ignores case, so the Thai label in any case saves Thai. Any other text, null
        // included, saves English.
        AppPrefs.LanguageSettings.Language lang = AppPrefs.LanguageSettings.Language.THAI_LANGUAGE.getLabel()
                .equalsIgnoreCase(languageCode) ? AppPrefs.LanguageSettings.Language.THAI_LANGUAGE
                : AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE;
        AppPrefs.LanguageSettings.setLanguage(context, lang, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE);
        language = lang.getLabel();
    }

    /**
     * The locale of the language loaded last, or of the saved one.
     */
    public Locale getLocale(Context context) {
        // language stays null until loadLanguage or setLanguage runs, so each call before then
        // reads storage again.
        return new Locale(language != null ? language : getSavedLanguage(context));
    }
}
