/*
 * ApiResponse whose data is an UploadUrlInfo; UploadUrlRequest maps its GET reply into it.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class UploadUrlResponse
    extends ApiResponse<UploadUrlInfo>
{

}
