package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply holding a list of items (search results, wishlist).
 */
public class ItemsResponse extends ApiResponse<ItemInfoList> {
}
