/*
 * Holds one Paysbuy reply. Success is fixed by the constructor, while the approve code, reference
 * code and error message are filled in afterwards through setters.
 */
package melnevex.lib.data;

/**
 * The answer of the Paysbuy payment service: success, and its approve and reference codes or
 * the error message.
 */
public class PaysbuyRequestInfo {

    private final boolean success;
    /**
     * These three stay null until their setter is called; nothing here ties which of them are set
     * to success.
     */
    private String approveCode;
    private String referrencCode;
    private String errorMessage;

    public PaysbuyRequestInfo(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setApproveCode(String approveCode) {
        this.approveCode = approveCode;
    }

    public String getApproveCode() {
        return approveCode;
    }

    public void setReferrencCode(String referrencCode) {
        this.referrencCode = referrencCode;
    }

    public String getReferrencCode() {
        return referrencCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
