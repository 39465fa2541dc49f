package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListDynamicStoreInfo.
 */
public class DynamicStoreCore extends ApiResponse<ListDynamicStoreInfo> {
}
