package melnevex.lib.ookbeeme.service.userapi.drm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A content licence held under a subscription: the content code and its expiry (ISO text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DrmSubLicenseInfo {
    @JsonProperty("contentCode")
    private String contentCode;
    @JsonProperty("expiryDate")
    private String expiryDate;

    public String getContentCode() {
        return contentCode;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
