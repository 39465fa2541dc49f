package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenValue {
    /**
     * Bound from the JSON "value" field. It stays null when the response leaves that field out.
     */
    @JsonProperty("value")
    private String value;

    public String getValue() {
        return value;
    }
}
