package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a melnevex.lib.ookbeeme.service.userapi.ixvavel.UrlInfo.
 */
public class DynamicImageCore extends ApiResponse<melnevex.lib.ookbeeme.service.userapi.ixvavel.UrlInfo> {
}
