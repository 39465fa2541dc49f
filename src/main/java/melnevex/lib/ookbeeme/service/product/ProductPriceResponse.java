package melnevex.lib.ookbeeme.service.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ProductPriceList.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductPriceResponse extends ApiResponse<ProductPriceList> {
}
