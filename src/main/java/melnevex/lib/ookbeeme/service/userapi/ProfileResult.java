/*
 * ApiResponse whose data is a ResponseMeta; AuthorRequest maps profile replies into it.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ProfileResult
    extends ApiResponse<ResponseMeta>
{

}
