/*
 * Keeps the app's current user session in a lazily created singleton that starts with a guest.
 * setCurrentUser is the one path that replaces the session. It binds the auth session to the user
 * and gives unregistered users a guest profile. It can also push the login into the book api, the
 * storage cache and a user file, attaches a permission status, and can report that status. The key
 * and path helpers derive per-user strings from the same session.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils2;
import melnevex.lib.AppContext;
import melnevex.lib.loader.BookApi;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.permission.PermissionStatus;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.Item;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.network.StorageManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.BookFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    public final static String ANALYTICS_FILE_NAME = "userAnalytic.ob";
    private final String TAG = UserManager.class.getSimpleName();
    private static UserManager instance;
    private SessionState<ServiceLocator> session;
    private ServiceLocator api;

    public ServiceLocator getApi() {
        return api;
    }

    /**
     * Builds the service locator from the user service URL and installs a guest session with
     * neither persistence nor tracking. If the URL is malformed, api and session both stay null.
     */
    private UserManager() {

        try {

            api = new ServiceLocator(new URL(ServiceUrls.getMeUserServiceUrl()));
            setCurrentUser(new UserSession("Guest", false), new AuthSession(), false, false);
        } catch (MalformedURLException e) {
        }
    }

    /**
     * @return the single instance of user manager
     * this object will manage the user that is login to application.
     */
    public static UserManager getInstance() {

        if (instance == null)
            instance = new UserManager();
        return instance;
    }

    /**
     * login with the given information and persist this user;
     * it won't check anything with the server.
     *
     * @param user    a information of user
     * @param token   the user's auth session
     * @param persist whether to track the user's permission status afterwards
     */
    public void login(UserSession user, AuthSession token, boolean persist) {

        // Always persists the session. The persist argument is forwarded as the tracking flag, so
        // it only decides whether trackUserPermissions runs.
        setCurrentUser(user, token, true, persist);
    }

    /**
     * set current user
     *
     * @param user current user
     */
    public void setCurrentUser(UserSession user, AuthSession auth, boolean persist, boolean tracking) {

        // The token must be set before the session is built, because isRegistered reads it from
        // the user. A null auth or an account id of -1 leaves the session unregistered, and such
        // users get an empty profile and the guest profile detail.
        user.setToken(auth);
        session = new SessionState<>(user, auth);
        if (!session.isRegistered()) {
            user.setProfile(new Item());
            user.setProfileDetail(ProfileDetailInfo.GUEST);
        }
        // Every session carries the same service locator as its data, which is how callers reach
        // the api clients through getSession().getData().
        session.setData(api);

        if (persist) {

            // With persist on and a null auth the method returns here, so the permission status
            // load and the tracking below are skipped.
            if (auth == null) {
                return;
            }
            AppContext.getSession().getBookApi().setSessionToken(auth.getSessionToken());
            AppContext.getSession().getBookApi().setSessionState(BookApi.SessionState.Active);
            StorageManager.setCacheEnabled(true);
            boolean isPurchase = user.hasAccess();

            AppContext.getSession().setUserInfo(user.getUserName(), String.valueOf(auth.getUserId()), user.hasAccess());

            // Stored as the name, three bars, then the access flag; for example, a guest without
            // access is written as Guest|||false.
            String text = user.getUserName() + "|||" + isPurchase;
            byte[] textBytes = text.getBytes();

            saveUserFile(textBytes);

        }

        // A permission status is attached only when the user has none yet. When the stored
        // analytics file is present it is parsed as JSON; if parsing fails, the listener stays
        // null and trackUserPermissions sends nothing. With no file, a fresh PermissionStatus is
        // used.
        if (session.getUser().getSessionListener() == null) {

            File analyticsFile = new File(AppConfig.getInstance().getAppContext().getFilesDir(), ANALYTICS_FILE_NAME);
            if (analyticsFile.exists()) {
                byte[] aFileData = BookFileUtils.readBytes(analyticsFile);
                try {
                    JSONObject aJsonObject = new JSONObject(new String(aFileData));
                    PermissionStatus aPermissionStatus = new PermissionStatus(aJsonObject);
                    session.getUser().setSessionListener(aPermissionStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                session.getUser().setSessionListener(new PermissionStatus());
            }
        }

        if (tracking) {
            trackUserPermissions();
        }
    }

    /**
     * Overwrites user.txt in the app directory. Open, write and close failures are printed and
     * swallowed, so the caller never learns whether the file was written. The stream is closed in
     * finally even after a failed write.
     */
    private void saveUserFile(byte[] textBytes) {

        File file = new File(StorageManager.getAppDir(), "user.txt");
        try {
            FileOutputStream iFileOutputStream = new FileOutputStream(file);
            try {
                iFileOutputStream.write(textBytes);
            } catch (IOException e) {

                e.printStackTrace();
            } finally {
                try {
                    iFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * @return current user session
     */
    public SessionState<ServiceLocator> getSession() {

        return session;
    }

    /**
     * Registered users get me/ plus their user name; everyone else gets the device agent string.
     */
    public String getUserKey() {

        return UserManager.getInstance().getSession().isRegistered() ? "me/" + UserManager.getInstance().getSession().getUser().getUserName() : AppUtils2.getDeviceAgent();
    }

    /**
     * Like getUserKey but keyed by account id, so account 42 gives me/42; guests again get the
     * device agent.
     */
    public String getUserPath() {

        return session.isRegistered() ? "me/" + getSession().getUser().getToken().getAccountId() : AppUtils2.getDeviceAgent();
    }

    /**
     * Does nothing without a session or a permission status. Otherwise it logs the permission
     * fields and sends them as one screen view hit, each value in the custom dimension slot at the
     * index given.
     */
    public void trackUserPermissions() {
        /**
         * track current user permission status
         */
        if (session != null) {

            PermissionStatus aUserPermissionStatus = session.getUser().getSessionListener();
            if (aUserPermissionStatus != null) {

                AppLog.Logger.e(TAG, "user_permission_level : " + aUserPermissionStatus.getPermissionLevel()
                        + "\nuser_is_registered : " + session.isRegistered()
                        + "\nuser_is_paid : " + aUserPermissionStatus.isPaid()
                        + "\nuser_has_ever_trial : " + aUserPermissionStatus.hasEverTrial()
                        + "\nuser_has_ever_paid : " + aUserPermissionStatus.hasEverPaid()
                        + "\nuser_is_paid_disney : " + aUserPermissionStatus.isPaidDisney()
                        + "\nuser_permission_disney : " + aUserPermissionStatus.getDisneyPermission()
                        + "\nuser_melnevex_numeric_id : " + String.valueOf(session.getUser().getToken().getUserId())
                        + "\nuser_device_id : " + AppUtils2.getDeviceAgent());
                // The application context must be an AnalyticsApplication for this cast to
                // succeed.
                com.google.android.gms.analytics.Tracker aDefaultTracker = ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
                com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder aCustomDimensionBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
                aCustomDimensionBuilder.setCustomDimension(2, String.valueOf(aUserPermissionStatus.getPermissionLevel()));
                aCustomDimensionBuilder.setCustomDimension(3, String.valueOf(session.isRegistered()));
                aCustomDimensionBuilder.setCustomDimension(4, String.valueOf(aUserPermissionStatus.isPaid()));
                aCustomDimensionBuilder.setCustomDimension(5, String.valueOf(aUserPermissionStatus.hasEverTrial()));
                aCustomDimensionBuilder.setCustomDimension(14, String.valueOf(aUserPermissionStatus.hasEverPaid()));
                aCustomDimensionBuilder.setCustomDimension(15, String.valueOf(aUserPermissionStatus.isPaidDisney()));
                aCustomDimensionBuilder.setCustomDimension(16, String.valueOf(aUserPermissionStatus.getDisneyPermission()));
                aCustomDimensionBuilder.setCustomDimension(18, String.valueOf(session.getUser().getToken().getUserId()));
                aCustomDimensionBuilder.setCustomDimension(19, AppUtils2.getDeviceAgent());
                aDefaultTracker.send(aCustomDimensionBuilder.build());
            }
        }
    }

}
