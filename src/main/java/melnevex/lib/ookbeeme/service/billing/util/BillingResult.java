/*
 * Pairs a store response code with a readable message. A null or blank message becomes "response
 * N"; otherwise the code is appended, so ("Setup successful.", 0) gives "Setup successful.
 * (response: 0)".
 */
package melnevex.lib.ookbeeme.service.billing.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = "response " + response;
        } else {
            this.message = message + " (response: " + response + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only BILLING_RESPONSE_RESULT_OK counts as success; every other code, including the
        // negative local ones, is a failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }
}
