package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Which plans the user may buy: a code, whether buying is allowed (with a message when it is not),
 * and the visibility of each plan tier.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchasablePlans {
    @JsonProperty("code")
    private String code;
    @JsonProperty("isAllowed")
    private boolean allowed;
    @JsonProperty("message")
    private String message;
    @JsonProperty("tiers")
    private PurchaseTiers tiers;

    public String getCode() {
        return code;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getMessage() {
        return message;
    }

    public PurchaseTiers getTiers() {
        return tiers;
    }
}
