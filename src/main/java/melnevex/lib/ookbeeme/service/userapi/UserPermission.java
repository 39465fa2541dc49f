package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPermission {
    @JsonProperty("id")
    private int userId;
    @JsonProperty("permissionLevel")
    private int permissionLevel;

    public UserPermission() {
    }

    /**
     * Restores a saved permission; a null object gives the empty one.
     */
    public UserPermission(JSONObject json) {
        if (json != null) {
            userId = json.optInt("id");
            permissionLevel = json.optInt("permissionLevel");
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", userId);
            json.put("permissionLevel", permissionLevel);
        } catch (JSONException e) {
        }
        return json;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }
}
