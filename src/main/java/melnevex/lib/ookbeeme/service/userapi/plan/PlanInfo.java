package melnevex.lib.ookbeeme.service.userapi.plan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One plan: its code and name, whether it is the current one, and its end date (ISO text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlanInfo {
    @JsonProperty("code")
    private String code;
    @JsonProperty("name")
    private String name;
    @JsonProperty("isCurrent")
    private boolean current;
    @JsonProperty("validUntil")
    private String validUntil;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isCurrent() {
        return current;
    }

    public String getValidUntil() {
        return validUntil;
    }
}
