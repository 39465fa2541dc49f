/*
 * Provides a shared PaymentService that creates payment redirect requests, and publishes fixed
 * base URLs for several payment providers as constants. createPaymentRequest wraps its arguments
 * in a PaymentRedirectRequest and returns it without running it. The caller hands the request to
 * the request framework.
 */
package melnevex.lib.ookbeeme.service.payment;

import com.octo.android.robospice.request.SpiceRequest;
import melnevex.lib.network.StorageManager;

public class PaymentService {

    public static final String smartPhBaseUrl = "https://pymt-smart-ph.api.example/payment/";
    public static final String dragonpayOtherUrl = "https://pymt-dragonpay.api.example/payment/other/request/";
    public static final String dragonpayCreditCardUrl = "https://pymt-dragonpay.api.example/payment/creditcard/request/";
    public static final String dragonpayPaypalUrl = "https://pymt-dragonpay.api.example/payment/paypal/request/";
    public static final String nganloungUrl = "https://pymt-nganloung.api.example/vn/payment/nganloung/request";
    public static final String ipay88BaseUrl = "https://pymt-ipay88.api.example/";


    /**
     * The instance is created when the class loads. The field is public and not final, so
     * reassigning it changes what getInstance returns.
     */
    public static PaymentService instance = new PaymentService();
    public static PaymentService getInstance(){
        return instance;
    }

    //method
    private static final String dragonpayMethod = "paywithdragonpay";
    private static final String creditCardMethod = "PayWithDragonWayCreditCard";
    private static final String accessTokenMethod = "accessTokenRequest";

    /**
     * Copies the value of StorageManager.folderName once, when the instance is built, so later
     * changes to folderName do not reach this field.
     */
    private String environmentUrl = StorageManager.folderName;


    public SpiceRequest<PaymentRedirectResponse> createPaymentRequest(String requestUrl,
                                                             String platform,
                                                             String token,
                                                             String redirectUrl,
                                                             String endpoint) {
        // The constructor takes requestUrl, endpoint, token and redirectUrl in that order, which
        // differs from this method's parameter order.
        SpiceRequest<PaymentRedirectResponse> request =
                new PaymentRedirectRequest(requestUrl, endpoint, token, redirectUrl);

        return request;
    }
}
