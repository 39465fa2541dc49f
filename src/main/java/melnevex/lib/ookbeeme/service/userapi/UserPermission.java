package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserPermission {
    @JsonProperty("id")
    private int userId;
    @JsonProperty("permissionLevel")
    private int permissionLevel;
}
