package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference files: the shared one, named ones, and one per user.
 */
public final class SharedPrefsHelper {

    public static final String APP_PREFS = "application_settings";

    private SharedPrefsHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return getPreferences(context, APP_PREFS);
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserPrefs(Context context, String userId) {
        return getPreferences(context, "user_" + userId);
    }
}
