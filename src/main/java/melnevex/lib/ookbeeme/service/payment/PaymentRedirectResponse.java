/*
 * Maps the redirect response JSON. Only the data object is exposed through a getter.
 */
package melnevex.lib.ookbeeme.service.payment;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentRedirectResponse {
    @JsonProperty("apiVersion")
    private String apiVersion;

    @JsonProperty("data")
    private PaymentData data;

    public PaymentData getData() {
        return data;
    }
}
