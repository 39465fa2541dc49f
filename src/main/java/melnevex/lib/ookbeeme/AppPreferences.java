/*
 * Opens the app's SharedPreferences files and names the keys stored in them. Three getters build
 * the file name from the user id of the current UserManager session, so each user gets a separate
 * main, library and auto-download file. The settings and reader files are shared by all users of
 * the device. The key constants only name entries, and callers decide which file each key goes
 * into.
 */
package melnevex.lib.ookbeeme;

import android.content.Context;
import android.content.SharedPreferences;

import melnevex.lib.ookbeeme.service.UserManager;

public class AppPreferences {
    public static final String USER_MESSAGE_KEY = "key_user_message";
    public static final String GCM_LINK_KEY = "key_gcm_link";
    public static final String ALREADY_INVITE_KEY = "key_already_invite";
    public static final String AUTODOWNLOAD_STAMP_DATE_KEY = "key_autodownload_stamp_date";
    public static final String MAGAZINE_DELETED_KEY = "key_magazine_deleted";
    public static final String APPLICATION_SETTINGS = "application_settings";
    public static final String WALLPAPER_DEFAULT_KEY = "wallpaper_default_key";
    public static final String WALLPAPER_CUSTOM_KEY = "wallpaper_custom_key";
    public static final String TIP_KEY = "tip_key";
    public static final String TIP_ALREADY_KEY = "tip_already_key";
    public static final String ALERT_ADD_LIBRARY_KEY = "key_alert_add_library";
    public static final String LAST_SEEN_KEY = "key_last_seen";
    public static final String DAY_REMAINING_KEY = "key_day_remaining";
    public static final String CURRENT_APP_KEY = "key_current_app";
    public static final String FIRST_RUN = "first_run";
    public static final String LOAD_ALREADY_REQUEST_MSG_KEY = "load_alredy_request_msg";
    public static final String HISTORY_PUSH_KEY = "key_history_push";
    public static final String HIDE_MENU_TRIAL_KEY = "key_hide_menu_trial";
    public static final String REDEEM_INTEL_KEY = "key_redeem_intel";
    public static final String COUNTRY_CODE_KEY = "key_country_code";
    public static final String USER_CORPERATE_KEY = "key_user_corperate";
    public static final String IS_FIRST_TIME_KEY = "key_isFirstTime";

    /**
     * A mutable static flag shared across the whole process; it is not stored in any preferences
     * file.
     */
    public static boolean FLAG_STATE = false;
    public static final String READER_KEY = "key_reader";
    public static final String NOTIFICATION_KEY = "key_notification";

    public static final String SELECTION_NAME_KEY = "key_selection_name";

    public static final String GUIDE_PAGE_DISCOVER_KEY = "key_guide_page_discover";
    public static final String GUIDE_PAGE_DETAIL_KEY = "key_guide_page_detail";

    public static final String OFFLINE_NOTIFICATION_KEY = "key_offline_notification";
    public static final String OFFLINE_APP_MESSAGE_KEY= "key_offline_app_message";

    public static final String OFFLINE_USER_MESSAGE_KEY = "key_offline_user_message";
    public static final String APP_MESSAGE_KEY="key_app_message";

    /**
     * The file name is the bare user id, read again on each call, so after the session's user
     * changes the same call returns that user's file.
     */
    public static SharedPreferences getAppPreferences(Context context){
        return context.getSharedPreferences(
                UserManager.getInstance().getSession().getUser().getUserId(), Context.MODE_PRIVATE);
    }

    /**
     * The file name is fixed, so these settings stay the same whatever user is signed in.
     */
    public static SharedPreferences getSettingsPreferences(Context context){
        return context.getSharedPreferences(
                "APPLICATION_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLibraryPreferences(Context context){
        // For a user id of "u1" the file is "u1_library".
        String fcode = UserManager.getInstance().getSession().getUser().getUserId();
        return context.getSharedPreferences(fcode+"_library", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAutoDownloadPreferences(Context context){
        String fcode = UserManager.getInstance().getSession().getUser().getUserId();
        // No separator is added here, so a user id of "u1" gives the file "u1auto_download".
        return context.getSharedPreferences(fcode+"auto_download", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getReaderPreferences(Context context){
        // READER_KEY is used as the file name, not as an entry key, and the file is not tied to a
        // user.
        return context.getSharedPreferences(
                READER_KEY, Context.MODE_PRIVATE);
    }
}
