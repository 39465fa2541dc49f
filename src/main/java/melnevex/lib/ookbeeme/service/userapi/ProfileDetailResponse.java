/*
 * Response wrapper that types ApiResponse's payload as ProfileDetailInfo, the type
 * ProfileDetailRequest reads.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ProfileDetailResponse extends ApiResponse<ProfileDetailInfo> {
}
