package melnevex.lib.ookbeeme.service.userapi.ixvavel;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a UrlInfo.
 */
public class IxvavelPrivateUrlCore extends ApiResponse<UrlInfo> {
}
