/*
 * Holds one banner's promotion details, read from an org.json object at construction and exposed
 * read-only afterwards.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import java.io.Serializable;

import org.json.JSONObject;

public class BannerPromotionInfo implements Serializable{

    private boolean isPromoActive;
    private String productDescription;
    private String sku;
    private String packageId;
    private String packageIdForTrack;

    /**
     * JSON key names used by the constructor; as non-static, non-transient fields they are
     * serialized with every instance.
     */
    private String KEY_JSON_IS_PROMO_ACTIVE = "isPromoActive";
    private String KEY_JSON_PRODUCT_DES = "productDescription";
    private String KEY_JSON_SKU = "sku";
    private String KEY_JSON_PACKAGE_ID = "packageId";
    private String KEY_JSON_PACKAGE_ID_FOR_TRACK = "packageIdForTrack";

    /**
     * data must not be null; each missing key falls back to false or an empty string, so every
     * field starts non-null.
     */
    public BannerPromotionInfo(JSONObject data) {
        isPromoActive = data.optBoolean(KEY_JSON_IS_PROMO_ACTIVE, false);
        productDescription = data.optString(KEY_JSON_PRODUCT_DES, "");
        sku = data.optString(KEY_JSON_SKU, "");
        packageId = data.optString(KEY_JSON_PACKAGE_ID, "");
        packageIdForTrack = data.optString(KEY_JSON_PACKAGE_ID_FOR_TRACK, "");
    }

    /**
     * The null checks guarantee callers never get null, even if a field was left null some other
     * way, such as through deserialization.
     */
    public String getPackageIdForTrack() {
        return packageIdForTrack == null ? "" : packageIdForTrack;
    }

    public String getPackageId() {
        return packageId == null ? "" : packageId;
    }

    public String getSku() {
        return sku == null ? "" : sku;
    }

    public String getProductDescription() {
        return productDescription == null ? "" : productDescription;
    }

    public boolean isPromoActive() {
        return isPromoActive;
    }
}
