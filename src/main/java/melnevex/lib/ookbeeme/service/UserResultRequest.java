/*
 * An ApiResponse whose body type is BaseResponse, adding no members.
 */
package melnevex.lib.ookbeeme.service;

public class UserResultRequest extends ApiResponse<BaseResponse> {
}
