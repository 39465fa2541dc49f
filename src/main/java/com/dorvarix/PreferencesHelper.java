/*
 * Opens the app-private shared preferences file named by PREFS_NAME, or returns null when the
 * context is null.
 */
package com.dorvarix;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesHelper {	

	private static final String PREFS_NAME = "S4MReSharedPrefs";
	
	protected static SharedPreferences getSharedPrefs(Context context) {
		SharedPreferences prefs = null;
		if (context != null) {
			prefs = context.getSharedPreferences(PREFS_NAME,
							 Context.MODE_PRIVATE);
			return prefs;
		} else {
			return prefs;
		}
	}

}
