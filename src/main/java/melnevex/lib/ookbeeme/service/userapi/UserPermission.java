package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import melnevex.lib.ookbeeme.service.userapi.packages.PackageItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPermission {
    @JsonProperty("id")
    private int userId;
    @JsonProperty("permissionLevel")
    private int permissionLevel;
    @JsonProperty("debugEnabled")
    private boolean debugEnabled;
    @JsonProperty("appVersions")
    private AppVersions appVersions = new AppVersions();
    @JsonProperty("features")
    private Features features = new Features();
    @JsonProperty("package")
    private PackageItem userPackage = new PackageItem();

    public UserPermission() {
    }

    /**
     * Restores a saved permission; a null object gives the empty one.
     */
    public UserPermission(JSONObject json) {
        if (json != null) {
            userId = json.optInt("id");
            permissionLevel = json.optInt("permissionLevel");
            debugEnabled = json.optBoolean("debugEnabled");
            JSONObject versions = json.optJSONObject("appVersions");
            if (versions != null) {
                appVersions.meVersion = versions.optString("meVersion", null);
                appVersions.mainVersion = versions.optString("mainVersion", null);
            }
            JSONObject featureFlags = json.optJSONObject("features");
            if (featureFlags != null) {
                features.disneyEnabled = featureFlags.optBoolean("isDisneyEnabled");
            }
            userPackage = new PackageItem(json.optJSONObject("package"));
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", userId);
            json.put("permissionLevel", permissionLevel);
            json.put("debugEnabled", debugEnabled);
            json.put("appVersions", new JSONObject().putOpt("meVersion", appVersions.meVersion)
                    .putOpt("mainVersion", appVersions.mainVersion));
            json.put("features", new JSONObject().put("isDisneyEnabled", features.disneyEnabled));
            json.put("package", userPackage.toJson());
        } catch (JSONException e) {
        }
        return json;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Whether the account may see the debug tools (download queue, debug menu, address bar). */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public AppVersions getAppVersions() {
        return appVersions;
    }

    /** The store sections switched on for the account (the children's books section). */
    public Features getFeatures() {
        return features;
    }

    /** The user's current package (quota left, unlimited or not); the empty one when none is bought. */
    public PackageItem getPackage() {
        return userPackage;
    }

    public static class Features {
        @JsonProperty("isDisneyEnabled")
        private boolean disneyEnabled;

        public boolean isDisneyEnabled() {
            return disneyEnabled;
        }
    }

    /** The app versions the permission was granted for: this app's and the main app's. */
    public static class AppVersions {
        @JsonProperty("meVersion")
        private String meVersion;
        @JsonProperty("mainVersion")
        private String mainVersion;

        public String getMeVersion() {
            return meVersion;
        }

        public String getMainVersion() {
            return mainVersion;
        }
    }
}
