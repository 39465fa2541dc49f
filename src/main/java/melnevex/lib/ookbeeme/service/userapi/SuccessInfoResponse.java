/*
 * ApiResponse whose data is a SuccessInfo; SubmitUploadKeyRequest fills it from the reply's "data"
 * object.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class SuccessInfoResponse
    extends ApiResponse<SuccessInfo>
{
}
