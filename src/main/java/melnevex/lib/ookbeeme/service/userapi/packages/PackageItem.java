package melnevex.lib.ookbeeme.service.userapi.packages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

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

    @JsonProperty("isActive")
    private boolean active;

    @JsonProperty("isUnlimited")
    private boolean unlimited;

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
