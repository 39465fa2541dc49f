package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to following or unfollowing a category, author or publisher.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class UserFollowInfo {

    private final JSONObject json;

    public UserFollowInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}
