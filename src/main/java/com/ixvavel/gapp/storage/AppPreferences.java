/*
 * Stores app settings as key-value pairs in the private SharedPreferences file "ixvavel", which it
 * opens through the context held by AppContainer on every read and write. The generic read and
 * write helpers sit underneath the typed getters and setters. Each typed method pairs a fixed key
 * with a fixed storage type, so a key must always be read back with the type it was written with.
 * Store refresh and store wait times are kept as decimal strings and checked against the current
 * clock using the timeouts in AppConstants. Nothing is cached, so each read sees the last
 * committed write.
 */
package com.ixvavel.gapp.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvavel.gapp.AppConstants;
import com.ixvavel.gapp.app.AppContainer;

import java.util.Date;

public class AppPreferences {

	public static final String LIBRARY_DISPLAY_MODE_KEY = "KEY_LIBRARY_DISPLAY_MODE";
	public static final String LIBRARY_DISPLAY_VIEW_KEY = "KEY_LIBRARY_DISPLAY_VIEW";
	public static final String APP_SHORTCUT_CREATE_KEY = "KEY_APP_SHORTCUT_CREATE";
	public static final String ACCOUNT_VERIFIED_KEY = "KEY_ACCOUNT_VERIFIED";
	private static final String STORE_LAST_REFRESH_KEY = "KEY_STORE_LAST_REFRESH_TIMESTAMP";
	private static final String STORE_WAIT_REFRESH_TIMEOUT_KEY = "KEY_STORE_WAIT_SHOW_REFRESH_TIMEOUT";
	private static final String ACCOUNT_ID_KEY = "KEY_ACCOUNT_ID";
	private static final String MEMBERSHIP_DOWNLOADED_ISBNS_KEY = "PREF_MEMBERSHIP_DOWNLOADED_ISBNS";
	private static final String LIMITED_MEMBERSHIP_ALERT_KEY = "PREF_LIMITED_MEMBERSHIP_ITEMS_ALERT";
	private static final String PREFERENCE_VERSION_KEY = "PREFERENCE_VERSION";
	/** Base URL of the module's account and sync server (ApiClient). */
	public static final String API_BASE_URL_KEY = "KEY_API_BASE_URL";

	/**
	 * Returns null when the key is absent. The other readers fall back to -1, -1L and false, so
	 * callers cannot tell a stored -1 or false from a missing entry.
	 */
	public static String readString(String key) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public static int readInt(String key) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		return prefs.getInt(key, -1);
	}

	public static long readLong(String key) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		return prefs.getLong(key, -1L);
	}

	public static boolean readBoolean(String key) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	/**
	 * Each writer commits synchronously, so the value is on disk before the method returns; the
	 * boolean result of commit is ignored. Passing null here removes the key, and the clear
	 * methods rely on that.
	 */
	public static void writeString(String key, String value) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void writeInt(String key, int value) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void writeLong(String key, long value) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void writeBoolean(String key, boolean value) {
		SharedPreferences prefs = AppContainer.getInstance().getContext().getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean isAppShortcutCreated() {
		String created = readString(APP_SHORTCUT_CREATE_KEY);
		// An absent key and the string "no" both mean false. Any other stored text, not only
		// "yes", means true.
		return (created == null) ? false : (created.equals("no")) ? false : true;
	}

	public static void setAppShortcutCreated(boolean created) {
		if (created) {
			writeString(APP_SHORTCUT_CREATE_KEY, "yes");
		} else {
			writeString(APP_SHORTCUT_CREATE_KEY, "no");
		}
	}

	/**
	 * A refresh is due when no time is stored, or when at least AppConstants.SHORT_TIMEOUT_MS
	 * milliseconds have passed since the stored time. For example, with 1000 stored, it becomes
	 * due once the clock reads 1000 plus that timeout. A stored value that is not a decimal number
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static boolean isStoreRefreshDue() {
		boolean isDue = true;
		String last = readString(STORE_LAST_REFRESH_KEY);
		if (last != null) {
			long timestamp = Long.parseLong(last);
			long now = new Date().getTime();
			long elapsed = now - timestamp;

			isDue = (elapsed >= AppConstants.SHORT_TIMEOUT_MS);
		}

		return isDue;
	}

	public static void setStoreLastRefresh(long timestamp) {
		writeString(STORE_LAST_REFRESH_KEY, "" + timestamp);
	}

	/**
	 * Removes the stored time, so the next isStoreRefreshDue call returns true.
	 */
	public static void clearStoreLastRefresh() {
		writeString(STORE_LAST_REFRESH_KEY, null);
	}

	public static boolean isAccountVerified() {
		return readBoolean(ACCOUNT_VERIFIED_KEY);
	}

	public static void setAccountVerified(boolean verified) {
		writeBoolean(ACCOUNT_VERIFIED_KEY, verified);
	}

	/**
	 * Runs the same check as isStoreRefreshDue, but on its own key and against
	 * AppConstants.LONG_TIMEOUT_MS; a missing time counts as expired.
	 */
	public static boolean isStoreWaitTimeoutExpired() {
		boolean expired = true;
		String last = readString(STORE_WAIT_REFRESH_TIMEOUT_KEY);
		if (last != null) {
			long timestamp = Long.parseLong(last);
			long now = new Date().getTime();
			long elapsed = now - timestamp;

			expired = (elapsed >= AppConstants.LONG_TIMEOUT_MS);
		}

		return expired;
	}

	public static String getAccessToken() {
		return readString("access_token");
	}

	public static void setAccessToken(String token) {
		writeString("access_token", token);
	}

	public static String getRefreshToken() {
		return readString("refresh_token");
	}

	public static void setRefreshToken(String token) {
		writeString("refresh_token", token);
	}

	public static void setStoreWaitTimeout(long timestamp) {
		writeString(STORE_WAIT_REFRESH_TIMEOUT_KEY, "" + timestamp);
	}

	public static void clearStoreWaitTimeout() {
		writeString(STORE_WAIT_REFRESH_TIMEOUT_KEY, null);
	}

	/**
	 * SharedPreferences.getInt throws ClassCastException when the key holds another type. In that
	 * case the value is read with readLong and narrowed to int, keeping only its low 32 bits. A
	 * missing key gives -1.
	 */
	public static int getExpiredTime() {
		int expired;
		try {
			expired = readInt("expired_time");
		} catch (ClassCastException e) {
			expired = (int) readLong("expired_time");
		}

		return expired;
	}

	public static void setExpiredTime(int value) {
		writeInt("expired_time", value);
	}

	public static String getAccountEmail() {
		return readString("account_email");
	}

	public static void setAccountEmail(String email) {
		writeString("account_email", email);
	}

	public static void setAccountId(String aid) {
		writeString(ACCOUNT_ID_KEY, aid);
	}

	public static String getAccountId() {
		return readString(ACCOUNT_ID_KEY);
	}

	public static void setAccountName(String name) {
		writeString("account_name", name);
	}

	public static void setAccountStatus(int status) {
		writeInt("account_status", status);
	}

	public static void setDeviceId(String deviceId) {
		writeString("device_id", deviceId);
	}

	public static void setMembershipDownloadedIsbns(String isbns) {
		writeString(MEMBERSHIP_DOWNLOADED_ISBNS_KEY, isbns);
	}

	public static String getMembershipDownloadedIsbns() {
		return readString(MEMBERSHIP_DOWNLOADED_ISBNS_KEY);
	}

	public static void setLimitedMembershipAlertShown(boolean isShown) {
		writeBoolean(LIMITED_MEMBERSHIP_ALERT_KEY, isShown);
	}

	public static boolean isLimitedMembershipAlertShown() {
		return readBoolean(LIMITED_MEMBERSHIP_ALERT_KEY);
	}

	public static void setPreferenceVersion(int version) {
		writeInt(PREFERENCE_VERSION_KEY, version);
	}

	public static int getPreferenceVersion() {
		// A missing key reads as -1 and is returned as 0, and so is any other negative value.
		int version = readInt(PREFERENCE_VERSION_KEY);
		return (version <= -1) ? 0 : version;
	}
}
