package melnevex.lib.ookbeeme.service.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store describes it (an entry of the sku details list): its id and its price
 * text.
 */
public class Channel {
    String itemType;
    String id;
    String price;
    String title;
    String json;

    public Channel(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        id = o.optString("productId");
        price = o.optString("price");
        title = o.optString("title");
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Channel:" + json;
    }
}
