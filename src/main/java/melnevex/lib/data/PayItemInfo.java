package melnevex.lib.data;

/**
 * One item of a payment request: its purchase code, the product type and how many issues it
 * covers.
 */
public class PayItemInfo {

    private final String purchaseCode;
    private final int productType;
    private final int issueCount;

    public PayItemInfo(String purchaseCode, int productType, int issueCount) {
        this.purchaseCode = purchaseCode;
        this.productType = productType;
        this.issueCount = issueCount;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public int getProductType() {
        return productType;
    }

    public int getIssueCount() {
        return issueCount;
    }
}
