/*
 * Turns the billing service's purchase JSON string and its signature into plain fields, parsed
 * once in the two-argument constructor; the only later change is timeStamp through its setter.
 */
package melnevex.lib.data.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase as the billing service returns it (the purchase JSON and its
 * signature), with the local time it was logged. It is kept in the purchase log as Gson; the
 * no-argument instance is the log's header row.
 */
public class PurchaseInfoInAppBilling {

    private String orderId;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String token;
    private String signature;
    private boolean autoRenewing;
    private String timeStamp;
    /**
     * Transient, so Gson leaves it out of what it writes to the log; only the no-argument
     * constructor sets it.
     */
    private transient String titleHeader;

    public PurchaseInfoInAppBilling() {
        titleHeader = "Google Play";
    }

    /**
     * Malformed purchaseData throws JSONException out of the constructor; missing keys give "" for
     * text, 0 for numbers and false for autoRenewing.
     */
    public PurchaseInfoInAppBilling(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        orderId = json.optString("orderId");
        packageName = json.optString("packageName");
        // The sku is read from the productId key.
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        // Reads token first and falls back to purchaseToken; with neither present the token is "".
        token = json.optString("token", json.optString("purchaseToken"));
        autoRenewing = json.optBoolean("autoRenewing");
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Null until setTimeStamp is called.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTitleHeader() {
        return titleHeader;
    }
}
