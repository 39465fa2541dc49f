/*
 * ApiResponse whose data is a UserIdInfo holding the user id and effective app code.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UserIdResponse
    extends ApiResponse<UserIdInfo>
{
}
