/*
 * Keeps one process-wide tracker that gathers app, device, user and location values into string
 * maps and queues them as analytics events through an EventDispatcher. initialize or
 * initializeWithListener must run first. It stores the key, region and SSL flag, configures the
 * dispatcher, reads the WebView user agent and starts S4MService, whose timer then drives
 * trackAppLaunch and checkServiceStatus. Launch tracking compares stored preferences to classify
 * each start as install, update or open. Track calls are gated by initState and by the
 * "service_status" preference, which DateCheckThread refreshes once the stored "next_date_value"
 * has passed.
 */
package com.dorvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.webkit.WebView;

import com.dorvarix.analytics.AnalyticsConstants;
import com.dorvarix.analytics.AnalyticsConstants.EventType;
import com.dorvarix.analytics.AnalyticsConstants.Region;
import com.dorvarix.analytics.AnalyticsConstants.RequestKind;
import com.dorvarix.listener.SessionListener;
import com.dorvarix.model.ActionEvent;
import com.dorvarix.model.AnalyticsEvent;
import com.dorvarix.model.BrowsingEvent;
import com.dorvarix.model.PurchaseEvent;
import com.dorvarix.model.SearchEvent;
import com.dorvarix.model.ServiceStatus;
import com.dorvarix.model.TransactionInfo;
import com.dorvarix.model.UserUpdate;
import com.dorvarix.request.RequestSender;
import com.dorvarix.request.UserSessionPrefs;
import com.dorvarix.util.ConnectivityUtils;
import com.dorvarix.util.Logger;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class is a session tracker object for manage the events.
 * 
 * 
 */
public class SessionTracker {

	/**
	 * ApplicationContext
	 */
	private Context context;

	private String apiKey;

	private Region credentials;

	private String userAgent;
	private boolean secure;

	/**
	 * Stays 0 until initialize runs, and isInitialized refuses every track call while it is 0.
	 * endSession sets it back to 0.
	 */
	private int initState = 0;
	private boolean loggingEnabled;

	/**
	 * Set by trackAppLaunch from the stored first-run flag and version, then passed to
	 * handleAppState.
	 */
	private int installState = STATE_INSTALL;

	/**
	 * At most one status thread runs at a time, and startStatusCheck replaces it only after it
	 * stops running.
	 */
	private DateCheckThread checkThread;

	private int sessionCount;

	private SessionListener listener = null;

	private String userId, clientId;

	/**
	 * -1 marks an unset coordinate, which addCommonParams leaves out.
	 */
	private float latitude = -1, longitude = -1;

	private static final String PREFS_NAME = "S4M_Shared_Prefs";

	private static final int PREFS_MODE = 0;

	/**
	 * Kept in milliseconds by setSessionLifetime and used by handleAppState to decide whether an
	 * open event is due.
	 */
	private int sessionLifetimeMs;

	private String previousVersion;

	private EventDispatcher eventDispatcher;

	private static String NOT_INITIALIZED_MESSAGE = "Session must be intialized use init method";

	private static final int STATE_DEFAULT = 1;

	private static final int STATE_INSTALL = 11;

	private static final int STATE_OPEN = 22;

	private static final int STATE_UPDATE = 33;

	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	private static SessionTracker instance;

	private SessionTracker(Context context) {
		this.context = context;
		eventDispatcher = new EventDispatcher(this.context);
	}

	/**
	 * Creates the tracker on the first call and keeps that first context, so later contexts are
	 * ignored. A null context throws IllegalArgumentException even when an instance exists. After
	 * endSession the next call builds a new, uninitialized tracker.
	 */
	public static synchronized SessionTracker getInstance(Context context) {
		if (context != null) {
			if (instance == null) {
				instance = new SessionTracker(context);
			}
		} else {
			throw new IllegalArgumentException("context cannot be null");
		}
		return instance;
	}

	/**
	 * @see Cloneable#clone
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning always throws, so the singleton cannot be copied this way.
		throw new CloneNotSupportedException();
	}

	/**
	 * [initialize], init all necessary info and start the tracking service
	 * 
	 * @param apiKey
	 * @param region
	 * @param isDebug
	 * @param isSecure
	 */
	public void initialize(String apiKey, Region region, boolean isDebug,
			boolean isSecure) {
		// Same as initializeWithListener with a null listener, which also replaces any listener
		// set earlier through setListener.
		initializeWithListener(apiKey, region, isDebug, isSecure, null);
	}

	/**
	 * [initializeWithListener]
	 * 
	 * @param apiKey
	 * @param region
	 * @param isDebug
	 * @param isSecure
	 * @param listener
	 */
	public void initializeWithListener(String apiKey, Region region,
			boolean isDebug, boolean isSecure, SessionListener listener) {
		if (context == null) {
			Logger.warn("context cannot be null");
		}

		if (instance != null) {
			setLoggingEnabled(isDebug);
			Logger.setDebugEnabled(isLoggingEnabled());
			// Secure is set before the dispatcher is configured below, so setSslEnabled receives
			// the new value.
			setSecure(isSecure);
		}
		setApiKey(apiKey);
		setCredentials(region);
		setListener(listener);
		// Marks the tracker initialized, so from here isInitialized passes while context is
		// non-null.
		this.initState = 1;

		// Configure the event dispatcher
		if (eventDispatcher == null) {
			eventDispatcher = new EventDispatcher(context);
		}
		if (eventDispatcher != null) {
			eventDispatcher.setApiKey(apiKey);
			eventDispatcher.setAppConfig(region);
			eventDispatcher.setSslEnabled(secure);
		}

		// This user agent is what addDeviceParams sends under "da"; until this line runs it is
		// null.
		userAgent = new WebView(context).getSettings().getUserAgentString();
		// Starting the service reschedules its polling timer, so a repeated initialize restarts
		// the polling.
		startTrackingService(context);
	}

	/**
	 * Start the tracking service
	 * 
	 * @param context
	 */
	private void startTrackingService(Context context) {
		context.startService(new Intent(context, S4MService.class));
	}

	/**
	 * Stop the tracking service
	 * 
	 * @param context
	 */
	private void stopTrackingService(Context context) {
		context.stopService(new Intent(context, S4MService.class));
	}

	@SuppressLint("NewApi")
	private void addDeviceParams(HashMap<String, String> params) {
		String uuId;
		if (context != null) {
			uuId = ConnectivityUtils.getDeviceIdentifier();
			if (uuId != null) {
				params.put("ea", uuId);
			}
		}

		if (context != null) {
			uuId = ConnectivityUtils.getAppVersionName(context);
			if (uuId != null) {
				params.put("eb", uuId);
			}
		}

		if (context != null) {
			params.put("da", this.userAgent);
		}
		if (params != null) {
			params.put("db", ConnectivityUtils.getDeviceManufacturer());
		}
		if (params != null) {
			params.put("dc", ConnectivityUtils.getDeviceModel());
		}

		if (params != null) {
			Point screenSize = ConnectivityUtils.getScreenSize(context);
			if (screenSize != null) {
				params.put("dd", String.valueOf(screenSize.x));
				params.put("de", String.valueOf(screenSize.y));
			}
		}

		params.put("df", String.valueOf(ConnectivityUtils.getScreenDensity(context)));

		if (params != null) {
			params.put("dg", ConnectivityUtils.formatDate(new Date(Build.TIME)));
		}

		String language = Locale.getDefault().getLanguage();
		if (language != null) {
			params.put("dh", language);
		}

		params.put("di", "Android");

		params.put("dj", Build.VERSION.RELEASE);

		if (params != null) {
			params.put("dk", ConnectivityUtils.getBuildVersion());
		}

		if (params != null) {
			params.put("ub", ConnectivityUtils.getRegistrationId(context));
		}

		// add location params
		addCommonParams(params);

		// additional params
		if (getUserId() != null) {
			if (params != null) {
				params.put("ue", getUserId());
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void addNetworkParams(HashMap<String, String> params) {
		String uuId;
		params.put("dm", "gzip");

		uuId = Charset.defaultCharset().displayName().toLowerCase();
		if (uuId != null) {
			params.put("dn", uuId);
		}

		if (params != null) {
			params.put("do", ConnectivityUtils.getNetworkType(context));
		}

		if (params != null) {
			params.put("dp", ConnectivityUtils.getCarrierName(context));
		}

	}

	/**
	 * S4MService calls this on every foreground tick. A first run gives install. Otherwise a
	 * missing stored version, or one that differs from the current name ignoring case, gives
	 * update, and an equal one gives open. Example: stored "1.0" with current "1.1" gives update,
	 * while stored "1.2b" with current "1.2B" gives open.
	 */
	public void trackAppLaunch() {
		if (isInitialized()) {
			SharedPreferences prefs = getPrefs(context);

			// "firstrun" defaults to true and is set to false only by the install branch of
			// handleAppState.
			boolean isFirstRun = prefs.getBoolean("firstrun", true);
			String versionName = ConnectivityUtils.getAppVersionName(context);
			if (isFirstRun) {
				Logger.debug("First run then call onInstall");
				if (versionName != null) {
					prefs.edit().putString("app_version", versionName);
				}
				installState = STATE_INSTALL;
			} else {
				String currentVersion = prefs.getString("app_version", null);
				if (currentVersion == null) {
					installState = STATE_UPDATE;
				} else if (!currentVersion.equalsIgnoreCase(versionName)) {
					installState = STATE_UPDATE;
				} else {
					installState = STATE_OPEN;
				}
			}

			handleAppState(installState);
		}
	}

	public void trackPurchase(PurchaseEvent event) {
		// Like each track method, this drops the event without notice when the tracker is not
		// initialized or the stored service status is off.
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (event != null) {
				// -1 means the amount is unset, so it is left out of the map.
				if (event.getAmount() != -1) {
					params.put("ef", String.valueOf(event.getAmount()));
				}
			}

			if (event != null) {
				if (event.getCurrency() != null) {
					params.put("ec", event.getCurrency());
				}
			}

			if (event != null) {
				if (event.getProducts() != null) {
					params.put("ed", event.getProducts().toString());
				}
			}

			if (event != null) {
				if (event.getTransactionId() != null) {
					params.put("ee", event.getTransactionId());
				}
			}

			addCommonParams(params);

			if (event != null) {
				if (event.getCustomData() != null) {
					params.put("uz", String.valueOf(event.getCustomData()));
				}
			}

			// dispatchEvent then adds the crm id, session id and device id and queues the event.
			dispatchEvent(params, EventType.purchase);
		}
	}

	public void trackSubscription() {
		// send default
		trackSubscription(null);
	}

	public void trackSubscription(TransactionInfo info) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (info != null) {
				if (info.getCustomData() != null) {
					params.put("uz", String.valueOf(info.getCustomData()));
				}
			}

			addCommonParams(params);

			dispatchEvent(params, EventType.subscription);
		}
	}

	public void trackConnection() {
		trackConnection(null);
	}

	public void trackConnection(TransactionInfo info) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (info != null) {
				if (info.getCustomData() != null) {
					params.put("uz", String.valueOf(info.getCustomData()));
				}
			}

			addCommonParams(params);

			dispatchEvent(params, EventType.connection);
		}
	}

	public void trackSearch() {
		// send default
		trackSearch(null);
	}

	public void trackSearch(SearchEvent event) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (event != null) {
				if (event.getKeyword() != null) {
					params.put("eg", String.valueOf(event.getKeyword()));
				}
			}

			addCommonParams(params);

			if (event != null) {
				if (event.getCustomData() != null) {
					params.put("uz", String.valueOf(event.getCustomData()));
				}
			}

			dispatchEvent(params, EventType.search);
		}
	}

	public void trackAction() {
		// send default
		trackAction(null);
	}

	public void trackAction(ActionEvent event) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (event != null) {
				if (event.getActionName() != null) {
					params.put("eh", String.valueOf(event.getActionName()));
				}
			}
			addCommonParams(params);

			if (event != null) {
				if (event.getCustomData() != null) {
					params.put("uz", String.valueOf(event.getCustomData()));
				}
			}

			dispatchEvent(params, EventType.action);
		}
	}

	public void trackBrowsing() {
		// send default
		trackBrowsing(null);
	}

	public void trackBrowsing(BrowsingEvent event) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (event != null) {
				if (event.getPageName() != null) {
					params.put("ei", String.valueOf(event.getPageName()));
				}
			}

			if (event != null) {
				if (event.getPageCategory() != null) {
					params.put("ej", String.valueOf(event.getPageCategory()));
				}
			}

			if (event != null) {
				if (event.getCustomData() != null) {
					params.put("uz", String.valueOf(event.getCustomData()));
				}
			}

			addCommonParams(params);

			dispatchEvent(params, EventType.browsing);
		}
	}

	/**
	 * Adds latitude under "uf" and longitude under "ug" when each differs from -1. For example,
	 * latitude 48.5 gives "48.5", while a coordinate of exactly -1 is omitted. A null map is
	 * ignored.
	 */
	public void addCommonParams(HashMap<String, String> params) {
		if (params != null) {
			if (getLatitude() != -1) {
				params.put("uf", String.valueOf(getLatitude()));
			}
		}
		if (params != null) {
			if (getLongitude() != -1) {
				params.put("ug", String.valueOf(getLongitude()));
			}
		}
	}

	/**
	 * Builds a user-update request rather than an event. It uses RequestKind.USER_UPDATE with no
	 * event type, includes the crm id and device id but no session id, and queues directly without
	 * going through dispatchEvent.
	 */
	public void trackUserUpdate(UserUpdate updateInfo) {
		if (isInitialized() && isServiceEnabled()) {
			HashMap<String, String> params = new HashMap<String, String>();

			if (updateInfo != null) {
				if (updateInfo.getUserAlias() != null) {
					params.put("ua", updateInfo.getUserAlias());
				}
			}

			String uuId = ConnectivityUtils.getRegistrationId(context);
			if (uuId != null) {
				params.put("ub", uuId);
			}
			addCommonParams(params);

			if (getUserId() != null) {
				params.put("ue", getUserId());
			}

			if (updateInfo != null) {
				if (updateInfo.getOptInStatus() != null) {
					params.put("us", String.valueOf(updateInfo.getOptInStatus()));
					// The opt-in status is cleared on the caller's object, so a reused UserUpdate
					// sends that status only once.
					updateInfo.setOptInStatus(null);
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getAge() != null) {
					params.put("un", String.valueOf(updateInfo.getAge()));
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getFirstName() != null) {
					params.put("uh", updateInfo.getFirstName());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getLastName() != null) {
					params.put("ui", updateInfo.getLastName());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getEmail() != null) {
					params.put("uj", updateInfo.getEmail());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getGender() != null) {
					params.put("uk", updateInfo.getGender());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getBirthDate() != null) {
					params.put("ul", updateInfo.getBirthDate());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getZipCode() != null) {
					params.put("um", updateInfo.getZipCode());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getCity() != null) {
					params.put("uo", updateInfo.getCity());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getCountry() != null) {
					params.put("uq", updateInfo.getCountry());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getPhone() != null) {
					params.put("up", updateInfo.getPhone());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getLanguage() != null) {
					params.put("ur", updateInfo.getLanguage());
				}
			}

			if (updateInfo != null) {
				if (updateInfo.getCustomData() != null) {
					params.put("uz", String.valueOf(updateInfo.getCustomData()));
				}
			}

			params.put("u", getOrCreateCrmId());
			uuId = ConnectivityUtils.getDeviceIdentifier();
			if (uuId != null) {
				params.put("ea", uuId);
			}

			long currentTimestamp = System.currentTimeMillis();

			AnalyticsEvent event = new AnalyticsEvent(
					RequestKind.USER_UPDATE, null, currentTimestamp, params);
			if (eventDispatcher != null) {
				eventDispatcher.enqueue(event, currentTimestamp);
			}
		}
	}

	/**
	 * Reads "crm_app_id". On first use it generates an id and commits it at once, so later events
	 * carry the same id for as long as the stored preferences remain.
	 */
	private String getOrCreateCrmId() {
		SharedPreferences pf = getPrefs(context);
		String id = pf.getString("crm_app_id", null);
		if (id == null) {
			id = ConnectivityUtils.generateCrmId();
			SharedPreferences.Editor edit = pf.edit();
			edit.putString("crm_app_id", id);
			edit.commit();
		}
		return id;
	}

	/**
	 * Returns the stored session id, creating one through syncSessionId when none exists yet.
	 */
	private String getLocalId(Context context) {
		UserSessionPrefs sessionPrefs = new UserSessionPrefs(context);
		if (sessionPrefs.getSessionId() == null) {
			sessionPrefs.syncSessionId();
		}
		return sessionPrefs.getSessionId();
	}

	private boolean isInitialized() {
		boolean result = false;
		if (context == null) {
			Logger.warn("context cannot be null");
		} else if (initState == 0) {
			Logger.warn(NOT_INITIALIZED_MESSAGE);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Gives true when no status has been fetched yet. DateCheckThread writes the value after a
	 * successful query.
	 */
	public boolean isServiceEnabled() {
		return getPrefs(context).getBoolean("service_status", true);
	}

	/**
	 * Overwrites any "u", "s" and "ea" entries already in params, then queues an event stamped
	 * with the current time. Nothing is queued when the dispatcher is null.
	 */
	private void dispatchEvent(HashMap<String, String> params, EventType type) {

		String crmAppId = getOrCreateCrmId();
		params.put("u", crmAppId);

		String localId = getLocalId(context);
		params.put("s", localId);

		String uuId = ConnectivityUtils.getDeviceIdentifier();
		if (uuId != null) {
			params.put("ea", uuId);
		}

		long currentTimestamp = System.currentTimeMillis();

		AnalyticsEvent event = new AnalyticsEvent(
				RequestKind.EVENT_CREATE, type, currentTimestamp, params);

		if (eventDispatcher != null) {
			eventDispatcher.enqueue(event, currentTimestamp);
		}
	}

	/**
	 * Runs the install, open or update branch, and any other value does nothing. Each branch hands
	 * the listener a fresh TransactionInfo in its prepare call, sends that object's custom data
	 * under "uz", and notifies the listener after the event is queued.
	 */
	public void handleAppState(int state) {

		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {

			SharedPreferences.Editor edit = prefs.edit();

			String versionName = ConnectivityUtils.getAppVersionName(context);
			TransactionInfo info = new TransactionInfo();
			UserSessionPrefs sessionPrefs = new UserSessionPrefs(context);
			HashMap<String, String> params = new HashMap<String, String>();
			params.clear();
			switch (state) {
			case STATE_INSTALL:

				if (listener != null) {
					listener.prepareInstall(info);
				}

				String crmUserId;
				crmUserId = getOrCreateCrmId();
				edit.putString("crm_app_id", crmUserId);

				params.put("u", crmUserId);

				edit.putString("app_version", versionName);
				// The version is committed before tracking, so the next launch compares against
				// it.
				edit.commit();

				sessionPrefs.syncSessionId();
				params.put("s", sessionPrefs.getSessionId());

				addDeviceParams(params);
				addNetworkParams(params);
				addReferrerParams(params);

				if (info != null) {
					if (info.getCustomData() != null) {
						params.put("uz", info.getCustomData());
					}
				}

				// With "firstrun" cleared, later launches classify as open or update.
				edit.putBoolean("firstrun", false);
				edit.commit();

				trackEvent(EventType.install, params);

				if (listener != null) {
					listener.onInstalled();
				}

				break;
			case STATE_OPEN:

				// S4MService calls trackAppLaunch before saveLastActiveTime on each tick, so this
				// tests the timestamp stored at the previous tick. An open is sent only when
				// UserSessionPrefs reports the session not valid for sessionLifetimeMs, so ticks
				// within a live session send nothing.
				if (!sessionPrefs.isSessionValid(sessionLifetimeMs)) {
					if (listener != null) {
						listener.prepareOpen(info);
					}
					crmUserId = getOrCreateCrmId();
					if (crmUserId != null) {
						params.put("u", crmUserId);
					}

					sessionPrefs.syncSessionId();
					params.put("s", sessionPrefs.getSessionId());

					addDeviceParams(params);
					addReferrerParams(params);

					if (info != null) {
						if (info.getCustomData() != null) {
							params.put("uz", info.getCustomData());
						}
					}

					trackEvent(EventType.open, params);

					if (listener != null) {
						listener.onOpened();
					}
				}

				break;
			case STATE_UPDATE:

				if (listener != null) {
					listener.prepareUpdate(info);
				}

				crmUserId = getOrCreateCrmId();
				if (crmUserId != null) {
					params.put("u", crmUserId);
				}

				// Storing the new version makes the following launches classify as open instead of
				// update.
				edit.putString("app_version", versionName);
				edit.commit();

				sessionPrefs.syncSessionId();
				params.put("s", sessionPrefs.getSessionId());

				addDeviceParams(params);
				addReferrerParams(params);

				// A previous version set through setPreviousVersion is sent under "ua".
				if (getPreviousVersion() != null) {
					params.put("ua", getPreviousVersion());
				}

				if (info != null) {
					if (info.getCustomData() != null) {
						params.put("uz", info.getCustomData());
					}
				}

				trackEvent(EventType.update, params);

				if (listener != null) {
					listener.onUpdated();
				}

				break;
			}
		}
	}

	/**
	 * Adds the Android id under "ud" and the stored "referrerId" under "uc" when each is present.
	 */
	public void addReferrerParams(HashMap<String, String> params) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null) {
			String installId = ConnectivityUtils.getAndroidId(context
					.getContentResolver());
			if (installId != null) {
				params.put("ud", installId);
			}
			String refId = prefs.getString("referrerId", null);
			if (refId != null) {
				params.put("uc", refId);
			}
		}
	}

	/**
	 * Unlike the track methods, this skips the initialization check and tests only the service
	 * status. It rebuilds the dispatcher from the stored key, region and SSL flag when none
	 * exists, and returns without queuing when context is null.
	 */
	public void trackEvent(EventType type, HashMap<String, String> params) {
		boolean serviceEnabled = isServiceEnabled();
		if (serviceEnabled) {
			Logger.info("Start tracking...");
			long currentTimestamp = System.currentTimeMillis();

			AnalyticsEvent event = new AnalyticsEvent(
					RequestKind.EVENT_CREATE, type, currentTimestamp,
					params);
			if (eventDispatcher == null) {
				if (context == null) {
					return;
				}
				eventDispatcher = new EventDispatcher(context);
				eventDispatcher.setApiKey(apiKey);
				eventDispatcher.setAppConfig(credentials);
				eventDispatcher.setSslEnabled(secure);
			}
			eventDispatcher.enqueue(event, currentTimestamp);
		}
	}

	/**
	 * Starts a status query when no next check date is stored or the current time is past it;
	 * otherwise it waits for that date.
	 */
	public void checkServiceStatus() {
		if (isInitialized()) {
			String dateToCheck;
			SharedPreferences prefs = getPrefs(context);
			if (prefs != null) {
				dateToCheck = prefs.getString("next_date_value", null);
				Logger.debug("Check S4M service");
				if (dateToCheck == null) {
					Logger.debug("Check last date from S4M service");
					startStatusCheck();
				} else {
					Date requiredDate = ConnectivityUtils
							.parseDate(dateToCheck);
					Date current = new Date();
					boolean isCurrentTimePass = current.after(requiredDate);
					if (isCurrentTimePass) {
						startStatusCheck();
					}
				}
			}
		}
	}

	/**
	 * Needs a connection. A running thread is left alone, while a finished one is dropped and
	 * replaced. Exceptions while starting are logged rather than thrown.
	 */
	private synchronized void startStatusCheck() {
		if (context != null) {
			boolean isConnected = ConnectivityUtils.isConnected(context);
			if (!isConnected) {
				Logger.warn(AnalyticsConstants.NO_CONNECTION_MESSAGE);
			} else {
				try {
					if (checkThread == null) {
						startCheckThread();
					} else if (!checkThread.isRunning()) {
						checkThread = null;
						startCheckThread();
					} else {
						Logger.error("Checking thread is currently running");
					}
				} catch (Exception e) {
					if (e != null) {
						Logger.error("Exception " + e.toString());
					}
				}
			}
		}
	}

	private synchronized void startCheckThread() {
		if (checkThread == null) {
			checkThread = new DateCheckThread();
			checkThread.start();
		}
	}

	/**
	 * Runs a due status check, stamps the session time, marks the tracker uninitialized, closes
	 * the dispatcher and drops the singleton. initialize must then be called on the new instance.
	 */
	public void endSession() {
		if (instance != null) {
			checkServiceStatus();

			UserSessionPrefs session = new UserSessionPrefs(context);
			session.setSessionTimeStamp(System.currentTimeMillis());
			initState = 0;

			if (eventDispatcher != null) {
				eventDispatcher.close();
			}

			instance = null;
		}
	}

	protected void saveLastActiveTime(long time, Context context) {
		UserSessionPrefs session = new UserSessionPrefs(context);
		session.setSessionTimeStamp(time);
	}

	/**
	 * Like endSession but without the status check, the timestamp or closing the dispatcher.
	 */
	private void resetInstance() {
		if (instance != null) {
			initState = 0;
			instance = null;
		}
	}

	public Region getCredentials() {
		return credentials;
	}

	private void setCredentials(Region credentials) {
		this.credentials = credentials;
	}

	private void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	private void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the sessionCount
	 */
	public int getSessionCount() {
		return sessionCount;
	}

	/**
	 * @param sessionCount the sessionCount to set
	 */
	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getPreviousVersion() {
		return previousVersion;
	}

	public void setPreviousVersion(String previousVersion) {
		this.previousVersion = previousVersion;
	}

	/**
	 * Sends every request to this base URL (for example a tracker on this machine,
	 * "http://127.0.0.1:8080/tracker") instead of the region hosts; null restores them.
	 */
	public void setTrackerUrl(String trackerUrl) {
		AnalyticsConstants.trackerUrl = trackerUrl;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	public int getSessionLifetime() {
		return sessionLifetimeMs;
	}

	/**
	 * Takes seconds and stores milliseconds, so 30 becomes 30000. A negative value is logged and
	 * the old value is kept. Inputs above 2147483 overflow the int product.
	 */
	public void setSessionLifetime(int sessionLifetime) {
		if (sessionLifetime < 0) {
			Logger.error("Session life time value must be positive");
		} else {
			this.sessionLifetimeMs = sessionLifetime * 1000;
		}
	}

	/**
	 * Returns null for a null context, so callers that check prefs for null skip their work.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return (context != null) ? context.getSharedPreferences(PREFS_NAME,
				PREFS_MODE) : null;
	}

	/**
	 * Inner thread that queries the service status with the tracker's key, region and SSL flag and
	 * stores the answer in the shared preferences.
	 */
	class DateCheckThread extends Thread {
		/**
		 * Volatile so that a stopChecking call from another thread is seen by the loop.
		 */
		protected volatile boolean running = true;

		public DateCheckThread() {
		}

		public void stopChecking() {
			this.running = false;
		}

		public synchronized boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			Logger.error("Create new thread for checking date...");
			// The finally block clears running after every pass, so each thread makes one query
			// and ends. A later startStatusCheck starts a fresh one.
			while (running) {
				try {
					RequestSender rSender = new RequestSender();
					ServiceStatus status = rSender.queryStatus(secure, apiKey,
							credentials);
					// Checked again after the network call, so a stop during the query discards
					// its result.
					if (!running) {
						return;
					} else if (status != null) {
						SharedPreferences prefs = getPrefs(context);
						if (prefs != null) {
							SharedPreferences.Editor edit = prefs.edit();
							Logger.debug("" + status.toString());
							if (status.isSuccess()) {
								String newDateVal = status.getNextDate();
								if (newDateVal != null) {
									// The next check date and the enabled flag are committed
									// together; checkServiceStatus and isServiceEnabled read them.
									edit.putString("next_date_value", newDateVal);
								}
								edit.putBoolean("service_status",
										status.isServiceEnabled());
								edit.commit();
								stopChecking();
							} else {
								status.isSuccess();
							}
						} else {
							stopChecking();
						}
					}
				} catch (Exception e) {
					stopChecking();
					if (e != null) {
						Logger.error("Exception " + e.toString());
					}
				} catch (Throwable t) {
					stopChecking();
					t.printStackTrace();
				} finally {
					stopChecking();
				}
			}
		}
	}
}
