package melnevex.lib.ookbeeme.service.userapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a HoneyPointListResponse.
 */
public class HoneyPointResponse extends ApiResponse<HoneyPointListResponse> {
}
