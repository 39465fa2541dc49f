/*
 * Holds the identity and price data of one product as Jackson binds it, skipping unknown JSON
 * fields. Most fields can only be read after binding. Setters exist only for the product id, the
 * store sku, price, price currency, display text and last updated time. titleHeader has no JSON
 * binding and is set only by the one-argument constructor, so a bound object leaves it null and a
 * header object leaves every other field at its default.
 */
package melnevex.lib.ookbeeme.service.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One purchasable product with its price: a Play product of the store (sku, plan code, package)
 * or a card / web payment product (payment URL and type). The same object is kept in the purchase
 * log (Gson, with lastUpdated as its time stamp); a log header is one made from just its title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductPriceInfo {

    @JsonProperty("productId")
    private String productId;

    @JsonProperty("productCode")
    private String productCode;

    @JsonProperty("purchaseCode")
    private String purchaseCode;

    @JsonProperty("sku")
    private String sku;

    /**
     * Kept apart from sku under its own JSON key. Only this one has a setter, so overwriting it
     * never changes the sku that came in the reply.
     */
    @JsonProperty("skuFromGoogle")
    private String skuFromGoogle;

    @JsonProperty("packageId")
    private String packageId;

    @JsonProperty("packagePlanCode")
    private String packagePlanCode;

    @JsonProperty("countryCode")
    private String countryCode;

    /**
     * A plain double, so a reply without a price leaves it at 0.0. The text a user sees is kept
     * separately in priceDisplayText.
     */
    @JsonProperty("price")
    private double price;

    @JsonProperty("priceCurrency")
    private String priceCurrency;

    /**
     * A separate JSON key from priceCurrency, and the two are not linked. Only priceCurrency can
     * be replaced after binding.
     */
    @JsonProperty("currency")
    private String currency;

    @JsonProperty("priceDisplayText")
    private String priceDisplayText;

    @JsonProperty("description")
    private String description;

    @JsonProperty("subscriptionLength")
    private int subscriptionLength;

    /**
     * The JSON key keeps its is prefix while the field drops it; isAutoRecurring reads it back,
     * and a reply without the key leaves it false.
     */
    @JsonProperty("isAutoRecurring")
    private boolean autoRecurring;

    @JsonProperty("paymentUrl")
    private String paymentUrl;

    @JsonProperty("paymentType")
    private String paymentType;

    @JsonProperty("lastUpdated")
    private String lastUpdated;

    /**
     * Not annotated, so Jackson does not fill it from a product reply; on a bound object it stays
     * null.
     */
    private String titleHeader;

    public ProductPriceInfo() {
    }

    /**
     * A header row of the purchase log: only the title is set.
     */
    public ProductPriceInfo(String titleHeader) {
        // Every other field keeps its default of null, 0 or false, so only getTitleHeader tells a
        // header apart from a product.
        this.titleHeader = titleHeader;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuFromGoogle() {
        return skuFromGoogle;
    }

    public void setSkuFromGoogle(String skuFromGoogle) {
        this.skuFromGoogle = skuFromGoogle;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackagePlanCode() {
        return packagePlanCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceDisplayText() {
        return priceDisplayText;
    }

    public void setPriceDisplayText(String priceDisplayText) {
        this.priceDisplayText = priceDisplayText;
    }

    public String getDescription() {
        return description;
    }

    public int getSubscriptionLength() {
        return subscriptionLength;
    }

    public boolean isAutoRecurring() {
        return autoRecurring;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * The time the entry was logged.
     */
    public String getTimeStamp() {
        // Returns the same field as getLastUpdated, so setLastUpdated also changes the time stamp.
        return lastUpdated;
    }

    public String getTitleHeader() {
        return titleHeader;
    }
}
