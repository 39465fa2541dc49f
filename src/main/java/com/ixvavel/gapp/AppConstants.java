/*
 * Collects shared static values: preference keys for reading settings and account state, a
 * broadcast action name, a default page size, store links, activity request codes and two
 * timeouts. Other classes read them directly through the class name.
 */
package com.ixvavel.gapp;

/**
 * Global static constants.
 */
public class AppConstants {

	public static final String PREF_READING_THEME = "reading_theme";
	public static final String PREF_READING_ALIGNMENT = "reading_alignment";

	public static final String CATEGORIES_KEY = "categories";
	public static final String ACTION_BRAND_CHANGED = "com.ixvavel.gapp.BRAND_CHANGED";

	public static final int DEFAULT_PAGE_SIZE = 10;

	public static final String SVG_SUFFIX = ".___.svg";
	public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.samplereader";
	public static final String APP_STORE_URL = "https://itunes.apple.com/app/samplereader/idAPP_STORE_ID";

	/**
	 * The value of each request code matches the number in its name, so result callbacks can tell
	 * the codes apart.
	 */
	public static final int REQUEST_CODE_100 = 100;
	public static final int REQUEST_CODE_101 = 101;
	public static final int REQUEST_CODE_102 = 102;
	public static final int REQUEST_CODE_104 = 104;
	public static final int REQUEST_CODE_105 = 105;
	public static final int REQUEST_CODE_106 = 106;
	public static final int REQUEST_CODE_107 = 107;
	public static final int REQUEST_CODE_108 = 108;
	public static final int REQUEST_CODE_109 = 109;
	public static final int REQUEST_CODE_110 = 110;
	public static final int REQUEST_CODE_111 = 111;

	public static final String APP_NAME = "ixvavel";
	
	/**
	 * Preference keys for account state, including both tokens and their expiry time.
	 */
	public static final String PREF_ACCOUNT_STATUS = "account_status";
	public static final String PREF_ACCOUNT_NAME = "account_name";
	public static final String PREF_ACCOUNT_EMAIL = "account_email";
	public static final String PREF_ACCESS_TOKEN = "access_token";
	public static final String PREF_REFRESH_TOKEN = "refresh_token";
	public static final String PREF_EXPIRED_TIME = "expired_time";
	public static final String PREF_DEVICE_ID = "device_id";
	public static final String PREF_PURCHASED_LANES_TS = "purchased_lanes_ts";
	public static final String PREF_SUBSCRIPTIONS_TS = "subscriptions_ts";
	public static final String PREF_MEMBERSHIPS_TS = "memberships_ts";
	public static final String PREF_FONT_LEVEL = "font_level";
	public static final String PREF_READING_MODE = "reading_mode";
	
	/**
	 * These two timeouts are not final, so any code can change them at run time. The products are
	 * computed as int and then widened to long, giving 120000 ms (two minutes) here and 1200000 ms
	 * (twenty minutes) below.
	 */
	public static long SHORT_TIMEOUT_MS = 2 * 60 * 1000;
	public static long LONG_TIMEOUT_MS = 20 * 60 * 1000;

}
