package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListExplore.
 */
public class ExploreCore extends ApiResponse<ListExplore> {
}
