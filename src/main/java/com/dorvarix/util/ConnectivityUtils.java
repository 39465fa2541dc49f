package com.dorvarix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Network state, device and app facts, identifiers and the date format the tracker uses.
 */
public class ConnectivityUtils {

	/**
	 * Format of dates sent to and received from the tracker (dg, nextStatusCheckingDate).
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Where the host app stores its push registration id, if it has one.
	 */
	public static final String REGISTRATION_PREFS = "S4M_Shared_Prefs";
	public static final String REGISTRATION_ID_KEY = "registration_id";

	private static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isAvailable();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * "wifi", "mobile" and so on, lower case; null when offline.
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		String type = info == null ? null : info.getTypeName();
		return type == null ? null : type.toLowerCase(Locale.US);
	}

	public static String getCarrierName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getNetworkOperatorName();
	}

	/**
	 * The hardware serial number, or null where the platform does not give it.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceId() {
		String serial = Build.SERIAL;
		if (serial == null || serial.length() == 0 || Build.UNKNOWN.equals(serial)) {
			return null;
		}
		return serial;
	}

	/**
	 * A stable id of this device model and OS image (a name-based UUID of the build facts).
	 */
	public static String getDeviceIdentifier() {
		String facts = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + "|"
				+ Build.FINGERPRINT;
		return UUID.nameUUIDFromBytes(facts.getBytes()).toString();
	}

	public static String getAndroidId(ContentResolver resolver) {
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
	}

	public static String getRegistrationId(Context context) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(REGISTRATION_PREFS, Context.MODE_PRIVATE)
				.getString(REGISTRATION_ID_KEY, null);
	}

	public static String generateCrmId() {
		return UUID.randomUUID().toString();
	}

	public static String getSessionId() {
		return UUID.randomUUID().toString();
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return null;
		}
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static float getScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	public static String getBuildVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	/**
	 * Returns null when the text is not in DATE_FORMAT.
	 */
	public static Date parseDate(String text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
