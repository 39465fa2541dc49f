package melnevex.lib.ookbeeme.service.billing.util;

/**
 * Exception thrown when something went wrong with in-app billing. For debugging purposes, the exception has an associated BillingResult object that can be retrieved with {@link #getBillingResult}
 */
public class BillingFailureException extends Exception {
    BillingResult result;

    public BillingFailureException(BillingResult result) {
        this(result, null);
    }

    public BillingFailureException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * Every other constructor ends here, and cause may be null. result must not be null, because
     * its message is read before the field is assigned.
     */
    public BillingFailureException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public BillingFailureException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Returns the BillingResult associated with the failure. Can be used for debugging purposes or to determine the specific error code.
     */
    public BillingResult getBillingResult() {
        return result;
    }
}
