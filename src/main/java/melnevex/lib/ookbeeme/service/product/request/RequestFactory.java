package melnevex.lib.ookbeeme.service.product.request;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.ookbeeme.service.EtagSpiceRequest;
import melnevex.lib.ookbeeme.service.product.ProductPriceResponse;

/**
 * Builds the product price requests: the store's product prices on the payment center, the card
 * (2C2P) products and the Omise products of one app. Only builds the requests; nothing is sent here.
 */
public class RequestFactory {

    public SpringAndroidSpiceRequest<ProductPriceResponse> createProductPricesRequest() {
        return new ProductPriceRequest(ServiceUrls.getPaymentCenterServiceUrl() + "payment/product/prices");
    }

    public SpringAndroidSpiceRequest<ProductPriceResponse> createCreditCardProductsRequest() {
        return new ProductPriceRequest(ServiceUrls.getPaymentTwoC2pServiceUrl() + "products");
    }

    public SpringAndroidSpiceRequest<ProductPriceResponse> createOmiseProductsRequest(String appId) {
        return new ProductPriceRequest(ServiceUrls.getOmiseServiceUrl() + "products/" + appId);
    }

    static class ProductPriceRequest extends EtagSpiceRequest<ProductPriceResponse> {

        ProductPriceRequest(String url) {
            super(url, ProductPriceResponse.class);
        }

        @Override
        public ProductPriceResponse loadDataFromNetwork() throws Exception {
            return getCustomHeaderRest().getForObject(getUrl(), ProductPriceResponse.class);
        }
    }
}
