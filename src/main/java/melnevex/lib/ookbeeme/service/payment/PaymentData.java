package melnevex.lib.ookbeeme.service.payment;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data of a payment redirect reply: whether the gateway accepted the order, the page the user
 * is sent to, and whether the payment is still pending there.
 */
public class PaymentData {
    @JsonProperty("isSuccess")
    private boolean isSuccess;

    @JsonProperty("url")
    private String url;

    @JsonProperty("isPending")
    private boolean isPending;

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPending() {
        return isPending;
    }

    /**
     * The user is being sent to the gateway page, so this reply no longer waits.
     */
    public void clearPending() {
        isPending = false;
    }
}
