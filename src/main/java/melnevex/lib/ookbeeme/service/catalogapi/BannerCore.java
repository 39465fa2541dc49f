package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListBanner.
 */
public class BannerCore extends ApiResponse<ListBanner> {
}
