/*
 * Asks a payment endpoint for redirect data. The constructor stores the token with token version
 * 2. loadDataFromNetwork, run by the request framework, calls fetchRedirect, which sends a GET to
 * endpoint with the redirect URL in a "redirectUrl" header and returns the parsed
 * PaymentRedirectResponse body.
 */
package melnevex.lib.ookbeeme.service.payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PayItemInfo;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;

public class PaymentRedirectRequest extends AuthenticatedRestRequest {
    private String redirectUrl;
    private String endpoint;
    private String requestUrl;

    private String baseUrl;
    private List<String> itemCodes;
    private List<PayItemInfo> payItems;

    public PaymentRedirectRequest(String requestUrl, String endpoint, String token, String redirectUrl) {
        // The superclass receives endpoint first and requestUrl last, the reverse of this
        // constructor's parameter order.
        super(endpoint, PaymentRedirectResponse.class, requestUrl);


        this.setAuthorzieToken(token);
        this.setTokenVersion(2);

        this.redirectUrl = redirectUrl;
        this.endpoint = endpoint;
        this.requestUrl = requestUrl;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return fetchRedirect();
    }

    public PaymentRedirectResponse fetchRedirect() throws Exception {
        org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
        headers.set("redirectUrl", redirectUrl);

        // Only the response body is returned, so the status and headers of the response are
        // dropped.
        return this.getCustomHeaderRest().exchange(endpoint, org.springframework.http.HttpMethod.GET, new org.springframework.http.HttpEntity<Object>(headers), PaymentRedirectResponse.class).getBody();
    }

    /**
     * Turns each item into a map with the keys code, productType and Unit, with numbers as
     * strings. For example, product type 1 and issue count 3 give "1" and "3". An empty input list
     * gives an empty list.
     */
    private ArrayList<HashMap<String, String>> buildItemMaps(List<PayItemInfo> payItems) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (PayItemInfo payItem : payItems) {
            HashMap<String, String> map = new HashMap<>();
            map.put("code", payItem.getPurchaseCode());
            map.put("productType", String.valueOf(payItem.getProductType()));
            map.put("Unit", String.valueOf(payItem.getIssueCount()));
            list.add(map);
        }
        return list;
    }
}
