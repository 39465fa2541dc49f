package subscription.model;

import org.json.JSONObject;

/**
 * The user's current subscription as the book service reports it ("d" of GetCurrentSubscription):
 * its product code and name, whether it is active, and its end date.
 */
public class CurrentSubscription {
    private String productCode;
    private String productName;
    private boolean active;
    private String endDate;

    public CurrentSubscription(JSONObject json) {
        productCode = json.optString("ProductCode");
        productName = json.optString("ProductName");
        active = json.optBoolean("IsActive");
        endDate = json.optString("EndDate");
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isActive() {
        return active;
    }

    public String getEndDate() {
        return endDate;
    }
}
