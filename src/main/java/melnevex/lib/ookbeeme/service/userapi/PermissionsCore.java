package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a AuthSession.
 */
public class PermissionsCore extends ApiResponse<AuthSession> {
}
