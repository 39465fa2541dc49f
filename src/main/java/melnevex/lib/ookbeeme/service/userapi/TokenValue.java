package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenValue {
    /**
     * Bound from the JSON "value" field. It stays null when the response leaves that field out.
     */
    @JsonProperty("value")
    private String value;

    /**
     * Bound from the JSON "points" field of the referral answer.
     */
    @JsonProperty("points")
    private int point;

    public String getValue() {
        return value;
    }

    public int getPoint() {
        return point;
    }
}
