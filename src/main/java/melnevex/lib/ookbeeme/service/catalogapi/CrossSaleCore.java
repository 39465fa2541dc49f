package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListBookCrossSale.
 */
public class CrossSaleCore extends ApiResponse<ListBookCrossSale> {
}
