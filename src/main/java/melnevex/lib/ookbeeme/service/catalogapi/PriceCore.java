package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListPriceStoreInfo.
 */
public class PriceCore extends ApiResponse<ListPriceStoreInfo> {
}
