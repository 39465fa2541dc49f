package melnevex.lib.ookbeeme.service.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned purchase as the store reports it: the purchase data JSON and its signature. The item id
 * is the product id, the channel id the item type it was listed under.
 */
public class Subscription {
    String channelId;
    String itemId;
    String token;
    String originalJson;
    String signature;

    public Subscription(String channelId, String jsonPurchaseInfo, String signature) throws JSONException {
        this.channelId = channelId;
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        itemId = o.optString("productId");
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemId() {
        return itemId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
