package melnevex.lib.ookbeeme.service.auth;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

/**
 * ApiResponse typed to carry a AuthSession.
 */
public class TokenResponse extends ApiResponse<AuthSession> {
}
