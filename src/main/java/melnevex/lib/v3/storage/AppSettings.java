/*
 * Static wrapper around SharedPreferences. Most values go to the file named PREFERENCES_NAME.
 * Last-sort values go to a file named by the caller's uniqueKey, and getCurrentApp reads the file
 * named PREFERENCES_FILE_NAME. Many methods swap a null context for AppConfig's application
 * context. The parental-control setter, the parental password and content-warning methods, and the
 * narrator and SkillLane methods do not, so those need a non-null context. Writes use apply, which
 * updates the in-memory values at once and writes to disk in the background.
 */
package melnevex.lib.v3.storage;

import android.content.Context;
import android.content.SharedPreferences;

import melnevex.lib.format.FileFormat;
import melnevex.lib.v3.app.AppConfig;

public class AppSettings {
	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	/**
	 * The migrate methods use a string literal equal to this value rather than the constant, so
	 * changing the constant alone does not move the stored key.
	 */
	private static final String MIGRATE_DOWNLOAD_COMPLETE_KEY = "MELNEVEX_MIGRATE_DOWNLOAD_COMPLETE_KEY";
	/**
	 * setLastSort and getLastSort likewise spell out this literal, so both must change together
	 * with it.
	 */
	private static final String LAST_SORT_KEY = "LAST SORT KEY";
	public static final String PREFERENCES_NAME = "APPLICATION_SETTING";
    public static final String PARENTAL_CONTROL_KEY = "PARENTAL_CONTROL_KEY";
    public static final String PARENTAL_PASSWORD_KEY = "PARENTAL_CONTROL_PASSWORD_KEY";
    public static final String SHOW_CONTENT_WARNING_KEY = "SHOW_CONTENT_WARNING_KEY";
    public static final String LAST_ONLINE_KEY = "LAST_ONLINE_KEY";
    public static final String AUDIO_BOOK_NARRATOR_KEY = "AUDIO_BOOK_NARRATOR_KEY";
    public static final String SKILLLANE_CONNECTED_KEY = "SKILLLANE_USER_PROFILE_CONNECTED_KEY";
    public static final String SKILLLANE_EMAIL_CONNECTED_KEY = "SKILLLANE_USER_PROFILE_EMAIL_CONNECTED_KEY";
    public static final String PREFERENCES_FILE_NAME = "APPLICATION_SETTINGS_PREFERENCES";
    /**
     * getCurrentApp uses literals equal to this key and to PREFERENCES_FILE_NAME, not the
     * constants themselves.
     */
    public static final String CURRENT_APP_KEY = "key_current_app";

    public AppSettings() {
    }

	public static SharedPreferences getPreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(PREFERENCES_NAME, 0);
	}

	private static SharedPreferences getPreferencesByName(Context context,
			String name) {
		return context.getSharedPreferences(name, 0);
	}

	/**
	 * The value is stored in a file named by uniqueKey under type followed by "LAST SORT KEY". For
	 * example, type "issue" with uniqueKey "shelf" writes "issueLAST SORT KEY" in the file
	 * "shelf".
	 */
	public static void setLastSort(Context context, String type,
			String uniqueKey, int sort) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		SharedPreferences storagePreference = getPreferencesByName(
				(Context) context, uniqueKey);
		SharedPreferences.Editor editor = storagePreference.edit();
		editor.putInt(type + "LAST SORT KEY", sort);
		editor.apply();
	}

	public static int getLastSort(Context context, String type,
			String uniqueKey) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		SharedPreferences storagePreference = getPreferencesByName(
				(Context) context, uniqueKey);
		// Returns 0 when nothing has been stored for this type and file.
		return storagePreference.getInt(type + "LAST SORT KEY", 0);
	}

	public static void setString(Context context, String key, String value) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		SharedPreferences.Editor editor = getPreferences((Context) context).edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static String getString(Context context, String key) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		// A missing key and a stored empty string both come back as "".
		return getPreferences((Context) context).getString(key, "");
	}

	public static int getCurrentApp(Context context, int defaultId) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		// Nothing in this class writes this key, so defaultId is returned until another part of
		// the program stores a value there.
		return getPreferencesByName((Context) context, "APPLICATION_SETTINGS_PREFERENCES").getInt(
				"key_current_app", defaultId);
	}

	public static void markLastOnline(Context context) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		// Stores the current UTC time as the ISO-8601 text that Joda's DateTime.toString produces.
		org.joda.time.DateTime lastOnline = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
		getPreferences((Context) context).edit()
				.putString("LAST_ONLINE_KEY", lastOnline.toString()).apply();
	}

	public static org.joda.time.DateTime getLastOnline(Context context) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		String lastOnline = getPreferences((Context) context).getString(
				"LAST_ONLINE_KEY", "");
		// Parses the text written by markLastOnline back in UTC. Before the first mark, the stored
		// default is what gets passed to the parser.
		return new org.joda.time.DateTime(lastOnline, org.joda.time.DateTimeZone.UTC);
	}

	public static void setParentalControl(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("PARENTAL_CONTROL_KEY", enabled);
		editor.apply();
	}

	/**
	 * A one-way flag: this class offers no method that sets it back to false.
	 */
	public static void setMigrateDownloadComplete(Context context) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		getPreferences((Context) context).edit()
				.putBoolean("MELNEVEX_MIGRATE_DOWNLOAD_COMPLETE_KEY", true)
				.apply();
	}

	public static boolean isMigrateDownloadComplete(Context context) {
		if (context == null) {
			context = AppConfig.getInstance().getAppContext();
		}

		return getPreferences((Context) context).getBoolean(
				"MELNEVEX_MIGRATE_DOWNLOAD_COMPLETE_KEY", false);
	}

	/** @deprecated */
	@Deprecated
	public static boolean isFormatEnabled(Context context, String uid,
			FileFormat format) {
		// FileFormat.NONE returns false without touching preferences.
		if (format == FileFormat.NONE) {
			return false;
		} else {
			if (context == null) {
				context = AppConfig.getInstance().getAppContext();
			}

			String jsonString = null;

			// getString throws when the key holds a value of another type; the entry is then
			// removed and jsonString stays null, so the method returns false.
			try {
				jsonString = getPreferences((Context) context).getString(uid,
						(String) null);
			} catch (Exception e) {
				// A value of another type is stored under this key; drop it
				if (getPreferences((Context) context).contains(uid)) {
					getPreferences((Context) context).edit().remove(uid)
							.apply();
				}
			}

			// Formats not matched below keep the "pdf" default. For example, Audio looks up the
			// key "Mp4" in the stored JSON map.
			String formatPath = "pdf";
			if (format == FileFormat.Audio) {
				formatPath = "Mp4";
			} else if (format == FileFormat.Epub) {
				formatPath = "epub";
			} else if (format == FileFormat.IXVAVEL) {
				formatPath = "ixvavel";
			} else if (format == FileFormat.PDF) {
				formatPath = "pdf";
			}

			// Returns the stored flag for that format, or false when no JSON is stored or the map
			// has no entry for it.
			if (jsonString != null) {
				Object enabled = AppPrefs.jsonToMap(jsonString).get(formatPath);
				if (enabled != null) {
					return (Boolean) enabled;
				}
			}

			return false;
		}
	}

    public static boolean isParentalControlEnabled(Context context) {
        // The only method here that returns a default when no context is available at all, instead
        // of going on with a null context.
        if (context == null && AppConfig.getInstance().getAppContext() == null) {
            return false;
        } else {
            if (context == null) {
                context = AppConfig.getInstance().getAppContext();
            }
            return getPreferences((Context) context).getBoolean(PARENTAL_CONTROL_KEY, false);
        }
    }

    public static void setParentalPassword(Context context, int password) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(PARENTAL_PASSWORD_KEY, password);
        editor.apply();
    }

    public static int getParentalPassword(Context context) {
        // Returns 0 when no password has been stored.
        return getPreferences(context).getInt(PARENTAL_PASSWORD_KEY, 0);
    }

    public static boolean isContentWarningShown(Context context) {
        // Defaults to true, so the warning counts as shown until it is explicitly set to false.
        return getPreferences(context).getBoolean(SHOW_CONTENT_WARNING_KEY, true);
    }

    public static void setContentWarningShown(Context context, boolean show) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SHOW_CONTENT_WARNING_KEY, show);
        editor.apply();
    }

    public static void setAudioBookNarrator(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The key is the prefix followed by the caller's key, for example
        // "AUDIO_BOOK_NARRATOR_KEYb12" for key "b12"; the getter returns "" when it is missing.
        editor.putString(AUDIO_BOOK_NARRATOR_KEY+key, value);
        editor.apply();
    }

    public static String getAudioBookNarrator(Context context, String key) {
        return getPreferences(context).getString(AUDIO_BOOK_NARRATOR_KEY+key, "");
    }

    public static void setSkillLaneProfile(Context context, boolean connected, String email) {
        // The flag and the email are written in one editor, so a single apply stores both.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(SKILLLANE_CONNECTED_KEY, connected);
        editor.putString(SKILLLANE_EMAIL_CONNECTED_KEY, email);
        editor.apply();
    }

    public static boolean isSkillLaneProfileConnected(Context context) {
        return getPreferences(context).getBoolean(SKILLLANE_CONNECTED_KEY, false);
    }

    public static String getSkillLaneProfileEmail(Context context) {
        return getPreferences(context).getString(SKILLLANE_EMAIL_CONNECTED_KEY, "");
    }
}
