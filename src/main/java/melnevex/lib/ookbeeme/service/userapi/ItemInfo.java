package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user's flags in the user library (user/{id}/app/{app}/flags): whether the account is a test
 * account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemInfo {
    @JsonProperty("isTestUser")
    private boolean userTest;

    public boolean getUserTest() {
        return userTest;
    }
}
