/*
 * Polls, from a static Timer, whether this app's process is the foreground process and passes each
 * result to the SessionTracker singleton. Each start intent cancels any earlier timer and
 * schedules a fresh one, so repeated starts leave a single schedule. Foreground ticks run the
 * launch check and refresh the last-active time. The first background tick after a foreground
 * period asks the tracker to check the remote service status.
 */
package com.dorvarix;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorvarix.util.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class S4MService extends IntentService {
	/**
	 * Static so that a later service instance still finds and cancels the timer scheduled by an
	 * earlier one.
	 */
	private static Timer sessionTimer;

	private static final int PERIOD_MS = 2000;
	private static final int INITIAL_DELAY_MS = 100;

	/**
	 * Set on each foreground tick and cleared after the background status check, so that check
	 * runs once per foreground-to-background transition.
	 */
	private boolean checkPending = true;
	boolean inForeground = true;
	boolean shouldLogForeground = true;

	public S4MService() {
		super("S4MService");
	}

	public static synchronized Timer getTimer() {
		if (sessionTimer == null) {
			sessionTimer = new Timer();
		}

		return sessionTimer;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		restartTimer(intent);

	}

	/**
	 * Recreates the timer that periodically checks whether the application
	 * is in the foreground.
	 * 
	 * @param intent
	 */
	private void restartTimer(Intent intent) {

		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}

		if (sessionTimer == null) {
			sessionTimer = getTimer();
			// The first tick comes 100 ms after scheduling and then one every 2000 ms.
			sessionTimer.schedule(new TimerTask() {
				public void run() {
					if (isAppInForeground(getApplicationContext())) {
						onAppForeground();
					} else {
						onAppBackground();
					}
				}
			}, INITIAL_DELAY_MS, PERIOD_MS);
		}
	}

	/**
	 * Called on each timer tick while the application is in the foreground.
	 */
	protected void onAppForeground() {
		if (shouldLogForeground) { // when app come to foreground from background
			Logger.debug("Application come to foreground");
			shouldLogForeground = false;
			// inForeground and shouldLogForeground are kept as opposites, so each transition is
			// logged once.
			inForeground = !shouldLogForeground;
		}
		checkPending = true;

		SessionTracker sTracker = SessionTracker
				.getInstance(getApplicationContext());

		if (sTracker != null) {
			sTracker.trackAppLaunch();
			long current = System.currentTimeMillis();
			sTracker.saveLastActiveTime(current, getApplicationContext());
		}
	}

	/**
	 * Called on each timer tick while the application is in the background.
	 */
	protected void onAppBackground() {
		if (inForeground) { // only when came from foreground
			Logger.debug("Application moved to background");
			inForeground = false;
			shouldLogForeground = !inForeground;
		}
		if (checkPending) {
			SessionTracker sTracker = SessionTracker
					.getInstance(getApplicationContext());
			if (sTracker != null) {
				sTracker.checkServiceStatus();
			}
			checkPending = false;
		}
	}

	/**
	 * Finds the process whose name equals the package name and gives true only if its importance
	 * is IMPORTANCE_FOREGROUND. A missing process list, package name or matching process gives
	 * false.
	 */
	private boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> rAppProcesses = activityManager
				.getRunningAppProcesses();
		if (rAppProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		if (packageName == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : rAppProcesses) {
			if (appProcess.processName.equals(packageName)) {
				return appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
