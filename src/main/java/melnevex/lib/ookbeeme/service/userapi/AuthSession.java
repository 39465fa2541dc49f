package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.AppContext;

/**
 * The user's token set: ids, access and refresh tokens, session key and expiry. It is the "data" of
 * the login, refresh and app-token responses, and is saved inside the user JSON (toJson /
 * AuthSession(JSONObject)). A new AuthSession is the guest's: user id and account id -1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthSession {
    @JsonProperty("userId")
    private int userId = -1;
    @JsonProperty("accountId")
    private int accountId = -1;
    @JsonProperty("legacyId")
    private int legacyId = -1;
    @JsonProperty("melnevexUserId")
    private String melnevexUserId;
    @JsonProperty("userIdentifier")
    private String userIdentifier;
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("appCode")
    private String appCode = "";
    @JsonProperty("accessToken")
    private String accessToken;
    @JsonProperty("refreshToken")
    private String refreshToken;
    @JsonProperty("sessionKey")
    private String sessionKey;
    @JsonProperty("sessionToken")
    private String sessionToken;
    @JsonProperty("isNewUser")
    private boolean newUser;
    /** Time (ms since 1970) after which the access token is expired; 0 means it never expires. */
    @JsonProperty("expiresAt")
    private long expiresAt;
    @JsonProperty("clientPrivatePin")
    private int clientPrivatePin;
    @JsonIgnore
    private boolean external;
    @JsonIgnore
    private boolean testMode;
    @JsonIgnore
    private int requestCode;
    @JsonIgnore
    private boolean userTest;

    public AuthSession() {
    }

    /**
     * Restores a saved token; a null object gives the guest token.
     */
    public AuthSession(JSONObject json) {
        if (json == null) {
            return;
        }
        userId = json.optInt("userId", -1);
        accountId = json.optInt("accountId", -1);
        legacyId = json.optInt("legacyId", -1);
        melnevexUserId = json.optString("melnevexUserId", null);
        userIdentifier = json.optString("userIdentifier", null);
        userName = json.optString("userName", null);
        appCode = json.optString("appCode", "");
        accessToken = json.optString("accessToken", null);
        refreshToken = json.optString("refreshToken", null);
        sessionKey = json.optString("sessionKey", null);
        sessionToken = json.optString("sessionToken", null);
        newUser = json.optBoolean("isNewUser");
        expiresAt = json.optLong("expiresAt");
        clientPrivatePin = json.optInt("clientPrivatePin");
        external = json.optBoolean("external");
        testMode = json.optBoolean("testMode");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("accountId", accountId);
            json.put("legacyId", legacyId);
            json.putOpt("melnevexUserId", melnevexUserId);
            json.putOpt("userIdentifier", userIdentifier);
            json.putOpt("userName", userName);
            json.putOpt("appCode", appCode);
            json.putOpt("accessToken", accessToken);
            json.putOpt("refreshToken", refreshToken);
            json.putOpt("sessionKey", sessionKey);
            json.putOpt("sessionToken", sessionToken);
            json.put("isNewUser", newUser);
            json.put("expiresAt", expiresAt);
            json.put("clientPrivatePin", clientPrivatePin);
            json.put("external", external);
            json.put("testMode", testMode);
        } catch (JSONException e) {
        }
        return json;
    }

    /** -1 for a guest. */
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserIdValue() {
        return userId;
    }

    /** -1 for an unregistered user. */
    public int getAccountId() {
        return accountId;
    }

    public int getLegacyId() {
        return legacyId;
    }

    public String getMelnevexUserId() {
        return melnevexUserId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppCode() {
        return appCode;
    }

    /** The token sent as Authorization: Token token="...". */
    @JsonIgnore
    public String getToken() {
        return accessToken;
    }

    @JsonIgnore
    public String getAuthToken() {
        return accessToken;
    }

    @JsonIgnore
    public String getKey() {
        return sessionKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** What a refresh or account request is made with. */
    @JsonIgnore
    public String getRefreshSession() {
        return refreshToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /** Set from the user library's flags at sign-in. */
    public void setUserTest(boolean userTest) {
        this.userTest = userTest;
    }

    /** The part of the token that names the user and the session, kept across a refresh. */
    @JsonIgnore
    public AuthSession getSessionInfo() {
        return this;
    }

    /**
     * Takes the ids and the session key of the given token where this one has none (a refreshed
     * token carries only the new access data).
     */
    public void copyTokenFrom(AuthSession info) {
        if (info == null) {
            return;
        }
        if (userId == -1) {
            userId = info.userId;
        }
        if (accountId == -1) {
            accountId = info.accountId;
        }
        if (legacyId == -1) {
            legacyId = info.legacyId;
        }
        if (melnevexUserId == null) {
            melnevexUserId = info.melnevexUserId;
        }
        if (userIdentifier == null) {
            userIdentifier = info.userIdentifier;
        }
        if (userName == null) {
            userName = info.userName;
        }
        if (appCode == null || appCode.isEmpty()) {
            appCode = info.appCode;
        }
        if (sessionKey == null) {
            sessionKey = info.sessionKey;
        }
        if (sessionToken == null) {
            sessionToken = info.sessionToken;
        }
        if (refreshToken == null) {
            refreshToken = info.refreshToken;
        }
    }

    /** Seconds the new access token stays valid, as the server sends it. */
    @JsonProperty("expiresIn")
    public void setExpiresIn(long seconds) {
        expiresAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    }

    @JsonIgnore
    public boolean isExpired() {
        return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
    }

    /** A token with an access token is an active one; the guest's is not. */
    @JsonIgnore
    public boolean isActive() {
        return accessToken != null && !accessToken.isEmpty();
    }

    @JsonIgnore
    public boolean isDebugMode() {
        return testMode;
    }

    public void enableTestMode() {
        testMode = true;
    }

    public void markExternal() {
        external = true;
    }

    @JsonIgnore
    public boolean isExternal() {
        return external;
    }

    @JsonIgnore
    public boolean isNewUser() {
        return newUser;
    }

    public void setClientPrivatePin(int clientPrivatePin) {
        this.clientPrivatePin = clientPrivatePin;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /** Starts the expiry again from now when the server gave none. */
    public void refreshToken() {
        if (expiresAt > 0) {
            expiresAt = 0;
        }
    }

    /** Back to the guest token. */
    public void reset() {
        userId = -1;
        accountId = -1;
        legacyId = -1;
        melnevexUserId = null;
        userIdentifier = null;
        userName = null;
        accessToken = null;
        refreshToken = null;
        sessionKey = null;
        sessionToken = null;
        expiresAt = 0;
        external = false;
    }

    /** Makes this token the one the book-service settings send. */
    public void persist() {
        AppContext.getInstance().setAccessToken(accessToken);
    }

    /** The numeric user id (the one the user API paths carry). */
    @JsonIgnore
    public int getNumericId() {
        return userId;
    }

    /** The id of the user's account in this app family. */
    @JsonIgnore
    public int getMeId() {
        return accountId;
    }
}
