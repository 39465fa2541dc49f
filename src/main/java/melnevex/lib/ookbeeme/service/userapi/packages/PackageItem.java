/*
 * Holds one package in two ways. Jackson fills it from the server's JSON, and the JSONObject
 * constructor and toJson turn it into a saved copy and back again, both using the server's key
 * names. A round trip keeps every field, because both directions use the same six keys.
 */
package melnevex.lib.ookbeeme.service.userapi.packages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One package of the user: its name and plan, until when it runs, and the quota left (none for an
 * unlimited one).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageItem {

    @JsonProperty("packageName")
    private String packageName;

    @JsonProperty("planName")
    private String planName;

    @JsonProperty("expireDate")
    private String expireDate;

    @JsonProperty("remainingQuota")
    private int remainingQuota;

    /**
     * The JSON key keeps the "is" prefix while the field and getter drop it, and the saved copy
     * uses the same key.
     */
    @JsonProperty("isActive")
    private boolean active;

    @JsonProperty("isUnlimited")
    private boolean unlimited;

    public PackageItem() {
    }

    /** Restores a saved package; a null object gives the empty one. */
    public PackageItem(JSONObject json) {
        if (json != null) {
            packageName = json.optString("packageName", null);
            planName = json.optString("planName", null);
            expireDate = json.optString("expireDate", null);
            // A saved copy that lacks a key gives 0 for the quota and false for the flags.
            remainingQuota = json.optInt("remainingQuota");
            active = json.optBoolean("isActive");
            unlimited = json.optBoolean("isUnlimited");
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out null text fields, so a missing name or date is absent from the
            // saved copy and is read back as null.
            json.putOpt("packageName", packageName).putOpt("planName", planName).putOpt("expireDate", expireDate)
                    .put("remainingQuota", remainingQuota).put("isActive", active).put("isUnlimited", unlimited);
        } catch (JSONException e) {
        }
        return json;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPlanName() {
        return planName;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public int getRemainingQuota() {
        return remainingQuota;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isUnlimited() {
        return unlimited;
    }
}
