package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply to an audiobook share request: the product to share.
 */
public class ProductResponse extends ApiResponse<ProductData> {
}
