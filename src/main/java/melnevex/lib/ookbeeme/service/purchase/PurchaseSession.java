/*
 * Holds one process-wide purchase session, which getInstance creates lazily without
 * synchronization. init stores the base URL, device id and user token and builds the
 * PurchaseRequestFactory. Until init runs, the strings are empty and getFactory returns null.
 */
package melnevex.lib.ookbeeme.service.purchase;

public class PurchaseSession {
    private static PurchaseSession instance = null;

    private String baseUrl = "";
    private String deviceId = "";
    private String userToken = "";

    private PurchaseRequestFactory factory;

    private PurchaseSession(){}

    public static PurchaseSession getInstance() {
        if(instance == null) {
            instance = new PurchaseSession();
        }
        return instance;
    }

    public void init(String baseUrl, String deviceId, String userToken) {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
        this.userToken = userToken;
        // The user token is passed as the factory's channel tag, so it appears as etc5 in every
        // query. The app tag passed to KeyedRequest is empty.
        this.factory = new PurchaseRequestFactory(this.baseUrl, "", this.userToken);
    }

    public PurchaseRequestFactory getFactory() {
        return factory;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserToken() {
        return userToken;
    }
}
