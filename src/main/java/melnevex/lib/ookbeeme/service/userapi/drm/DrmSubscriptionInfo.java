package melnevex.lib.ookbeeme.service.userapi.drm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One subscription period of the user: whether it is the current one, whether it gives a
 * subscription, whether it has expired, its end and expiry dates (ISO text) and extra days.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DrmSubscriptionInfo {
    @JsonProperty("isCurrent")
    private boolean current;
    @JsonProperty("hasSubscription")
    private boolean subscription;
    @JsonProperty("isExpired")
    private boolean expired;
    @JsonProperty("endDate")
    private String endDate;
    @JsonProperty("expiryDate")
    private String expiryDate;
    @JsonProperty("extraDays")
    private double extraDays;

    public boolean isCurrent() {
        return current;
    }

    public boolean hasSubscription() {
        return subscription;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public double getExtraDays() {
        return extraDays;
    }
}
