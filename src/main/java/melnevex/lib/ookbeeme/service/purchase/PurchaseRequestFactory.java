/*
 * Builds purchase requests as query strings. Each query starts with the key from KeyedRequest and
 * adds the fixed store id, a function code, the user id and the channel tag, and the result is
 * wrapped in a RawObjectRequest. Single-item requests use fc=i and can add an inflow code. Cart
 * requests use fc=c, with the item ids joined and URL-encoded and their count in etc2.
 * createEmptyRequest ignores its arguments and returns a request with an empty query.
 */
package melnevex.lib.ookbeeme.service.purchase;

import android.net.Uri;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.lib.ookbeeme.service.RawObjectRequest;
import melnevex.lib.ookbeeme.service.KeyedRequest;

import org.apache.commons.lang3.StringUtils;

public class PurchaseRequestFactory extends KeyedRequest {

    private String channelTag;

    public PurchaseRequestFactory(String baseUrl, String appTag, String channelTag) {
        super(baseUrl, appTag);

        this.channelTag = channelTag;
    }

    /**
     * Create purchase request for a single item.
     * @param itemId
     * @param inflow - optional inflow purchase code, omitted when null
     * @param uid
     * @return request using itemId
     */
    public SpringAndroidSpiceRequest<Object> createItemRequest(String itemId,
                                         String inflow,
                                         String uid) {
        String query;

        // Values are concatenated without encoding. For example, item "42" and user "7" give
        // "cid=examplestore&fc=i&iid=42&uid=7&etc5=" followed by the channel tag, then "&alt=42".
        // When inflow is set, it goes just before alt.
        if(inflow == null) {
            query = getKey() + "cid=examplestore" +
                    "&fc=i" +
                    "&iid=" + itemId +
                    "&uid=" + uid +
                    "&etc5=" + channelTag +
                    "&alt=" + itemId;
        } else {
            query = getKey() + "cid=examplestore" +
                    "&fc=i" +
                    "&iid=" + itemId +
                    "&uid=" + uid +
                    "&etc5=" + channelTag +
                    "&inflow=" + inflow +
                    "&alt=" + itemId;
        }


        SpringAndroidSpiceRequest<Object> loader = new RawObjectRequest(query);
        return loader;
    }

    /**
     * Create purchase request using item ids array.
     */
    public SpringAndroidSpiceRequest<Object> createCartRequest(String[] itemIds , String uid) {
        // Null or empty arrays are rejected before joining, so etc2 is always at least 1.
        if(itemIds == null || itemIds.length == 0) {
            throw new IllegalArgumentException("itemIds must be item");
        }

        String cartItem = joinItemIds(itemIds);
        String query = getKey() +
                "cid=examplestore" +
                "&fc=c" +
                "&cart_item=" + cartItem +
                "&etc2=" + itemIds.length +
                "&uid=" + uid +
                "&etc5=" + channelTag;


        SpringAndroidSpiceRequest<Object> loader = new RawObjectRequest(query);
        return loader;
    }

    public SpringAndroidSpiceRequest<Object> createEmptyRequest(String iid, String inflow, String [] siblingItems, String uid) {
        SpringAndroidSpiceRequest<Object> loader = new RawObjectRequest("");
        return loader;
    }

    private String joinItemIds(String[] itemids){
        // For example, {"a","b"} joins to "a/b", and Uri.encode turns the slash into %2F, so the
        // whole cart stays a single parameter value.
        String cartItem = StringUtils.join(itemids, "/");
        return Uri.encode(cartItem);
    }

}
