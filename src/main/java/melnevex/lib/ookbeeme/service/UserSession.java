/*
 * Keeps one user's sign-in state: name, auth token, permissions, profile, push profile,
 * subscription entries, DRM subscriptions and offline-access timing. toJson and the JSONObject
 * constructor share the KEY_ constants, so a saved session restores its name, active flag, token,
 * push profile, profile, profile detail, offline lifetime, server time and permissions.
 * Subscriptions, entries, storage and the auth provider start empty or unset again.
 * setSubscriptions recomputes expiry and remaining days, and setToken keeps the active flag and
 * AppContext's access token in step with the token. Many later methods return the same token, id
 * or listener under other names.
 */
package melnevex.lib.ookbeeme.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import AppLog.Logger;
import melnevex.lib.util.DateUtils;
import melnevex.lib.AppContext;
import melnevex.lib.network.Platform;
import melnevex.lib.ookbeeme.service.membership.MembershipInfo;
import melnevex.lib.ookbeeme.service.permission.PermissionStatus;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.Item;
import melnevex.lib.ookbeeme.service.userapi.PermissionsCore;
import melnevex.lib.ookbeeme.service.userapi.packages.PackageItem;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.userapi.UserPermission;
import melnevex.lib.ookbeeme.service.userapi.corporate.CorporateInfo;
import melnevex.lib.ookbeeme.service.userapi.drm.DrmSubLicenseInfo;
import melnevex.lib.ookbeeme.service.userapi.drm.DrmSubscriptionInfo;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionItem;
import melnevex.lib.v3.storage.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    /**
     * These JSON keys are shared by toJson and the JSONObject constructor; renaming one breaks
     * reading sessions saved earlier.
     */
    private static final String KEY_IS = "is";
    private static final String KEY_EXTERNAL = "external";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PUSH_PROFILE = "pushProfile";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_USER_PERMISSION = "userPermission";
    private static final String KEY_SERVER_TIME = "serverTimeUtc";
    private static final String KEY_OFFLINE_LIFETIME = "offlineAccessLifetimeInSeconds";
    private static final String KEY_PROFILE_DETAIL = "profile_detail";

    /**
     * Read by both getProfileCallback and getCorporateInfo.
     */
    private CorporateInfo profileCallback;
    private boolean syncing;
    /**
     * Subscription entries indexed by uppercased name; setEntries rebuilds this map and
     * removeEntry keeps it in step with entries.
     */
    private Map<String, SubscriptionItem> entriesByName;
    private List<SubscriptionItem> entries;
    private String userName;
    private boolean external;
    private AuthSession token;
    private boolean isActive;
    private List<DrmSubscriptionInfo> subscriptions;
    private List<DrmSubLicenseInfo> licenses;
    private Item profile = new Item();
    private ProfileDetailInfo profileDetail;
    private PushProfile pushProfile;
    private boolean hasSubscription;
    private boolean expired;
    private String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private UserPermission permissions;
    private Platform authProvider;
    private MembershipInfo storage;
    private boolean enabled = true;
    /**
     * -1 means no lifetime is known, which isWithinOfflineLifetime treats as outside the window.
     * The JSON constructor defaults to 0 instead.
     */
    private int offlineLifetimeSeconds = -1;
    /**
     * Raw server time text. The String constructors leave it null until setServerTime; the JSON
     * constructor defaults it to an empty string.
     */
    private String serverTimeUtc;
    /**
     * Returned by both getSessionListener and getSubscription.
     */
    private PermissionStatus sessionListener;
    private AuthSession credentials;

    public void setServerTime(String serverTime) {
        serverTimeUtc = serverTime;
    }

    public void setPermissions(UserPermission permissions) {
        this.permissions = permissions;
    }

    public UserPermission getPermissions() {
        return permissions;
    }

    public void setOfflineLifetime(int seconds) {
        offlineLifetimeSeconds = seconds;
    }

    /**
     * serverTimeUtc must not be null here. Each time value drops its first three characters and
     * loses its '-', 'T' and 'Z' characters; only the server time is guarded against being shorter
     * than three characters.
     */
    public String describeReason(Context context) {
        return "Reason\n" +
                "[701 : " + offlineLifetimeSeconds +
                ",\n702 : " + serverTimeUtc.substring(Math.min(3, serverTimeUtc.length())).replace("-","").replace("T","").replace("Z","")+
                ",\n703 : " + AppSettings.getLastOnline(context).toString().substring(3).replace("-","").replace("T","").replace("Z","")+
                ",\n704 : " + new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC).toString().substring(3).replace("-","").replace("T","").replace("Z","") +"]";
    }

    public boolean isWithinOfflineLifetime() {
        if (offlineLifetimeSeconds == -1) {
            return false;
        }
        org.joda.time.DateTime now = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
        // An empty or missing server time counts as outside the window.
        if (serverTimeUtc == null || serverTimeUtc.isEmpty()) {
            return false;
        }
        // Joda parses the text as an ISO date-time in UTC.
        org.joda.time.DateTime serverTime = new org.joda.time.DateTime(serverTimeUtc, org.joda.time.DateTimeZone.UTC);
        // Example: a lifetime of 86400 and a server time 3600 seconds from now, in either
        // direction, gives 3600 <= 86400, so the result is true.
        return Math.abs(new org.joda.time.Duration(serverTime, now).getStandardSeconds()) <= offlineLifetimeSeconds;
    }

    public void setProfileCallback(CorporateInfo provider) {
        profileCallback = provider;
    }

    public CorporateInfo getProfileCallback() {
        return profileCallback;
    }

    public void setAuthProvider(Platform authProvider) {
        this.authProvider = authProvider;
    }

    public MembershipInfo getStorage() {
        return storage;
    }

    public void setStorage(MembershipInfo storage) {
        this.storage = storage;
    }

    public boolean matchesAuthProvider(Platform authProvider) {
        // If either side is null there is no match, even when both are null.
        if (authProvider == null || this.authProvider == null) {
            return false;
        }
        return authProvider.equals(this.authProvider);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UserSession(String userName) {
        this(userName, false);
    }

    public UserSession(String userName, boolean external) {
        subscriptions = new ArrayList<>();
        entriesByName = new HashMap<>();
        entries = new ArrayList<>();
        licenses = new ArrayList<>();
        storage = new MembershipInfo();
        // With this constructor, pushProfile, profileDetail and serverTimeUtc stay null.
        this.userName = userName;
        this.external = external;
        // The token is set directly rather than through setToken, so construction does not touch
        // AppContext's access token.
        this.token = new AuthSession();
        isActive = false;
        permissions = new UserPermission();
    }

    public UserSession(JSONObject object) {
        subscriptions = new ArrayList<>();
        entriesByName = new HashMap<>();
        entries = new ArrayList<>();
        licenses = new ArrayList<>();
        storage = new MembershipInfo();
        // A saved session with no user name comes back as Guest.
        userName = object.optString(KEY_USER, "Guest");
        isActive = object.optBoolean(KEY_IS);
        external = object.optBoolean(KEY_EXTERNAL);
        token = new AuthSession(object.optJSONObject(KEY_TOKEN));
        // If the pushProfile key holds something other than an object, PushProfile reads the
        // device token and date from the top-level object. With no key at all, a profile with the
        // token "sample" is made.
        if (object.has(KEY_PUSH_PROFILE)) {
            JSONObject pushJson = object.optJSONObject(KEY_PUSH_PROFILE);
            pushProfile = new PushProfile(pushJson != null ? pushJson : object);
        } else {
            pushProfile = new PushProfile("sample");
        }
        if (object.has(KEY_PROFILE)) {
            profile = new Item(object.optJSONObject(KEY_PROFILE));
        }
        if (object.has(KEY_PROFILE_DETAIL)){
            // A profile detail that fails to read is logged and left null.
            try {
                profileDetail = new ProfileDetailInfo(object.getString(KEY_PROFILE_DETAIL));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        offlineLifetimeSeconds = object.optInt(KEY_OFFLINE_LIFETIME, 0);
        serverTimeUtc = object.optString(KEY_SERVER_TIME, "");
        // Permissions are built even when the key is missing, in which case optJSONObject passes
        // null.
        permissions = new UserPermission(object.optJSONObject(KEY_USER_PERMISSION));
    }

    public void setEntries(List<SubscriptionItem> items) {
        entries = items;
        entriesByName.clear();
        for (SubscriptionItem item : entries) {
            // Keys are uppercased so hasEntry and removeEntry match names ignoring case. With
            // duplicate names, the later item wins in the map while the list keeps both.
            entriesByName.put(item.getName().toUpperCase(), item);
        }
    }

    public void setSubscriptions(List<DrmSubscriptionInfo> subscriptions) {
        this.subscriptions = subscriptions;
        recalculateDays();
    }

    public List<DrmSubLicenseInfo> getLicenses() {
        return licenses;
    }

    public Item getProfile() {
        return profile;
    }

    public ProfileDetailInfo getProfileDetail() {
        return profileDetail;
    }

    public void setProfile(Item profile) {
        this.profile = profile;
    }

    public void setProfileDetail(ProfileDetailInfo profileDetail) {
        this.profileDetail = profileDetail;
    }

    public PushProfile getPushProfile() {
        return pushProfile;
    }

    public void setPushProfile(PushProfile pushProfile) {
        this.pushProfile = pushProfile;
    }

    public boolean hasEntry(String key) {
        return entriesByName.containsKey(key.toUpperCase());
    }

    public void removeEntry(String key) {
        String name = key.toUpperCase();
        entriesByName.remove(name);
        // Walks backward so that removing an item does not shift the ones still to check; every
        // item with the name is removed, not only the first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getName().toUpperCase().equals(name)) {
                entries.remove(i);
            }
        }
    }

    public List<DrmSubscriptionInfo> getSubscriptions() {
        return subscriptions;
    }

    private int daysRemaining;

    public boolean isExpired() {
        return expired;
    }

    private Date expiryDate;

    public void recalculateDays() {
        // Only daysRemaining is reset here. hasSubscription, expired and expiryDate carry over
        // between calls, so expired only ever turns true and expiryDate only moves later.
        daysRemaining = 0;
        double additionalDay = 0;
        for (DrmSubscriptionInfo worker : subscriptions) {
            if (worker.isCurrent() && worker.hasSubscription()) {
                hasSubscription = worker.hasSubscription();
            }

            // A single current, expired entry is enough to mark the whole session expired.
            if (worker.isCurrent() && worker.isExpired()) {
                expired = true;
            }
            // Extra days count only for entries that have no end date.
            if (worker.getEndDate() == null) {
                additionalDay += worker.getExtraDays();
            }
            // An expiry date that fails to parse is skipped; the latest parsed date across all
            // entries is kept.
            if (expiryDate == null) {
                try {
                    expiryDate = DateUtils.parseIsoToDate(worker.getExpiryDate());
                } catch (Exception e) {

                }
            } else {
                try {
                    Date d = DateUtils.parseIsoToDate(worker.getExpiryDate());
                    if (d.after(expiryDate)) {
                        expiryDate = d;
                    }
                } catch (Exception e) {

                }
            }
        }

        if (expiryDate != null) {
            Date nowDate = Calendar.getInstance().getTime();

            long different = expiryDate.getTime() - nowDate.getTime();
            Logger.debug("time", "different =" + different);
            // An expiry at or before now leaves 0 days, even when extra days exist.
            if (different > 0) {
                // Example: an expiry 36 hours ahead with no extra days gives 1.5, so temp is 1,
                // the fraction is 0.5, and the result is 2 days. An expiry 24 hours ahead plus 2
                // extra days gives exactly 3.
                double day = different / 1000.0 / 60.0 / 60.0 / 24.0 + additionalDay;

                Logger.debug("time", "result =" + day);
                int temp = (int) day;
                Logger.debug("time", "temp =" + temp);
                double d = day - temp;
                Logger.debug("time", "d =" + d);

                daysRemaining = temp;

                // round a partial day up
                if (d > 0) {
                    daysRemaining += 1;
                }
            }
        }
    }

    /**
     * Returns false while the expiry date lies in the future, and true once it has passed or when
     * no expiry date was ever parsed.
     */
    public boolean isValidNow() {
        if (expiryDate != null) {
            Date nowDate = Calendar.getInstance().getTime();

            long different = expiryDate.getTime() - nowDate.getTime();
            Logger.debug("time", "different =" + different);
            if (different > 0) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * The tokens from the permissions reply (access and refresh token), kept for the account host;
     * the permission (features, package) read from the same reply.
     */
    public void setCredentials(PermissionsCore.Data credentials) {
        // Permissions are replaced on every call, overwriting any value set through setPermissions
        // or read from JSON.
        this.credentials = credentials;
        permissions = credentials.getPermission();
    }

    public AuthSession getCredentials() {
        return credentials;
    }

    public void setToken(AuthSession token) {
        this.token = token;
        if (this.token == null) {
            // A null token clears the active flag but leaves AppContext's access token as it was.
            isActive = false;
        } else {
            isActive = this.token.isActive();
            AppContext.getInstance().setAccessToken(this.token.getAccessToken());
        }
    }

    public AuthSession getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The user id as text (the token's user id, -1 for a guest); names the user's own preference
     * files.
     */
    public String getUserId() {
        return String.valueOf(token == null ? -1 : token.getUserId());
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean hasAccess() {
        // When this session is not active, the answer falls back to the active flag of the token
        // held by the user of UserManager's current session.
        if (!isActive) {
            return UserManager.getInstance().getSession().getUser().getToken().isActive();
        }
        return isActive;
    }

    public boolean isExternal() {
        return external;
    }

    /** A test account: its token was put in test mode at sign-in. */
    public boolean isTestUser() {
        return token != null && token.isDebugMode();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_USER, userName);
            json.put(KEY_IS, isActive);
            json.put(KEY_EXTERNAL, external);
            if (token != null) {
                json.put(KEY_TOKEN, token.toJson());
            }
            if (pushProfile != null) {
                json.put(KEY_PUSH_PROFILE, pushProfile.toJson());
            }
            if (profile != null) {
                json.put(KEY_PROFILE, profile.toJson());
            }
            if (profileDetail != null){
                json.put(KEY_PROFILE_DETAIL, profileDetail.toJson());
            }
            json.put(KEY_OFFLINE_LIFETIME, offlineLifetimeSeconds);
            json.put(KEY_SERVER_TIME, serverTimeUtc);
            // permissions must not be null here. A JSONException anywhere stops filling and
            // returns what was added so far.
            json.put(KEY_USER_PERMISSION, permissions.toJson());
        } catch (JSONException e) {

        }
        return json;
    }

    public PermissionStatus getSessionListener() {
        return sessionListener;
    }

    public void setSessionListener(PermissionStatus sessionListener) {
        this.sessionListener = sessionListener;
    }

    /** The company package of a corporate member (the corporate step of sign-in sets it). */
    public CorporateInfo getCorporateInfo() {
        // Returns the same field as getProfileCallback.
        return profileCallback;
    }

    public List<SubscriptionItem> getSubscriptionItems() {
        return entries;
    }

    public void removeSubscription(String key) {
        removeEntry(key);
    }

    /** The user's id on the accounts host, from the token. */
    public String getMelnevexId() {
        // Returns null, not a placeholder id, when there is no token.
        return token == null ? null : token.getMelnevexUserId();
    }

    /** The user's token, under the names the screens use for it. */
    public AuthSession getAccount() {
        return token;
    }

    /**
     * Returns the token itself, like getToken and getAccount.
     */
    public AuthSession getUserApiService() {
        return token;
    }

    /** The user name is the sign-in email. */
    public void setEmail(String email) {
        // The email is stored as the user name, which toJson saves under the user key.
        setUserName(email);
    }

    /** The whole session as JSON, the form AppPrefs.saveObToken stores. */
    public JSONObject getObToken() {
        return toJson();
    }

    public void setPlatform(Platform platform) {
        setAuthProvider(platform);
    }

    public void setUserInfo(Item info) {
        setProfile(info);
    }

    /** The user id as text; names the user's own folders and preference files. */
    public String getAccountId() {
        return getUserId();
    }

    /**
     * getUserKey and getMemberId both return getUserId unchanged.
     */
    public String getUserKey() {
        return getUserId();
    }

    public String getMemberId() {
        return getUserId();
    }

    /** The offline-access reason shown when the library access window has run out. */
    public String getTimeoutMessage(Context context) {
        // Produces the same text as describeReason, so it needs the same non-null server time.
        return describeReason(context);
    }

    /** The user's paid state and permission level (UserManager sets it with the session). */
    public PermissionStatus getSubscription() {
        return sessionListener;
    }

    /** The user's current package, from the permissions; a user who has bought none holds the empty one. */
    public PackageItem getPackage() {
        // permissions must not be null; the package comes from whichever permissions object was
        // set last.
        return permissions.getPackage();
    }

    /** The user's magazine subscriptions. */
    public List<DrmSubscriptionInfo> getMagazines() {
        return subscriptions;
    }

}
