package melnevex.lib.data;

import org.json.JSONObject;

/**
 * The answer to a change of the wish list, last page or bookmarks.
 * It keeps the JSON it was read from and writes it back unchanged.
 */
public class UserWishListInfo {

    private final JSONObject json;

    public UserWishListInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject parseToJson() {
        return json;
    }
}
