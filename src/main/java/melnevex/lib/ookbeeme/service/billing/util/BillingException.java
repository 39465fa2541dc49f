/*
 * Checked exception for billing code, created either without a message or with one.
 */
package melnevex.lib.ookbeeme.service.billing.util;

public class BillingException extends Exception {
    private static final long SERIAL_VERSION = 1L;

    public BillingException() {
        super();
    }

    public BillingException(String message) {
        super(message);
    }

}
