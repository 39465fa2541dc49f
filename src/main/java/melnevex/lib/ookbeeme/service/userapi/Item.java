/*
 * Carries one user's profile between the user API reply and the locally saved user JSON. Jackson
 * fills it from the reply using the keys on each field. The JSONObject constructor and toJson are
 * a second, hand-written mapping of the same keys for the saved copy, so both must be changed
 * together when a field is added. The nested Authentication and TestInfo keep just one flag each.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's info from the user API (user/{id}/app/{ver}/userInfo): ids, names, token, picture,
 * whether the account is flagged, how it signs in and whether it is a test account. Saved inside
 * the user JSON through toJson and Item(JSONObject).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {
    @JsonProperty("id")
    private int id;
    /**
     * Starts at -1, as in AuthSession, so an Item whose reply or saved JSON lacks userId reads as
     * having none. id has no such default and stays 0.
     */
    @JsonProperty("userId")
    private int userId = -1;
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("userKey")
    private String userKey;
    @JsonProperty("token")
    private String token;
    @JsonProperty("profileImageUrl")
    private String profileImageUrl;
    @JsonProperty("isFlagged")
    private boolean flagged;
    @JsonProperty("authentication")
    private Authentication authentication;
    @JsonProperty("testInfo")
    private TestInfo testInfo;

    public Item() {
    }

    public Item(JSONObject json) {
        // A null object leaves every field at its default: userId -1, id 0, and the rest null or
        // false.
        if (json == null) {
            return;
        }
        id = json.optInt("id");
        userId = json.optInt("userId", -1);
        userName = json.optString("userName", null);
        userKey = json.optString("userKey", null);
        token = json.optString("token", null);
        profileImageUrl = json.optString("profileImageUrl", null);
        flagged = json.optBoolean("isFlagged");
        // The nested objects are built only when present, so a saved user without them keeps null
        // there, as a Jackson read of a reply without them would. Only their one flag is copied.
        JSONObject auth = json.optJSONObject("authentication");
        if (auth != null) {
            authentication = new Authentication();
            authentication.external = auth.optBoolean("isExternal");
        }
        JSONObject test = json.optJSONObject("testInfo");
        if (test != null) {
            testInfo = new TestInfo();
            testInfo.enabled = test.optBoolean("isEnabled");
        }
    }

    /**
     * Writes the keys the JSONObject constructor reads. putOpt leaves out null strings, so reading
     * the result back gives null for them again. A JSONException is swallowed, and the object
     * built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("userId", userId);
            json.putOpt("userName", userName);
            json.putOpt("userKey", userKey);
            json.putOpt("token", token);
            json.putOpt("profileImageUrl", profileImageUrl);
            json.put("isFlagged", flagged);
            // put returns the object it was called on, so the one-key nested object is built in a
            // single expression.
            if (authentication != null) {
                json.put("authentication", new JSONObject().put("isExternal", authentication.isExternal()));
            }
            if (testInfo != null) {
                json.put("testInfo", new JSONObject().put("isEnabled", testInfo.isEnabled()));
            }
        } catch (JSONException e) {
        }
        return json;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getToken() {
        return token;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public TestInfo getTestInfo() {
        return testInfo;
    }

    /** How the account signs in; external accounts sign in through another provider. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authentication {
        @JsonProperty("isExternal")
        private boolean external;

        public boolean isExternal() {
            return external;
        }
    }

    /** Test accounts get the test mode of the app. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TestInfo {
        @JsonProperty("isEnabled")
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
