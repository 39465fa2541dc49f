package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse of the user's permissions: the credentials, and the permission (features, package)
 * read from the same data.
 */
public class PermissionsCore extends ApiResponse<PermissionsCore.Data> {

    public static class Data extends AuthSession {
        @JsonUnwrapped
        private UserPermission permission = new UserPermission();

        public UserPermission getPermission() {
            return permission;
        }
    }
}
