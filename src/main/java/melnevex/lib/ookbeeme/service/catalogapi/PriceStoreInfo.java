/*
 * Jackson fills the JSON-bound fields from a price reply. One field has no JSON binding and is set
 * afterwards. Price, currency, display text and product id have setters, so values parsed from the
 * server can be overwritten on the device before they are shown or used. Keys missing from the
 * reply leave null, or 0.0 for price.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One way to pay for a product: the payment channel, the product and store codes, and the price.
 * The store's own SKU is filled in on the device from the billing service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceStoreInfo {
    @JsonProperty("channel")
    private String channel;
    @JsonProperty("name")
    private String name;
    @JsonProperty("productId")
    private String productId;
    /**
     * The JSON key "productCode" lands in the field named sku, so getSku returns the product code,
     * which is a separate value from productId.
     */
    @JsonProperty("productCode")
    private String sku;
    /**
     * Kept as a double exactly as parsed; no rounding or currency scaling is done here.
     */
    @JsonProperty("price")
    private double price;
    @JsonProperty("currency")
    private String priceCurrency;
    @JsonProperty("priceDisplayText")
    private String priceDisplayText;
    @JsonProperty("paymentUrl")
    private String paymentUrl;
    /**
     * Never read from or written to JSON, so it stays null until setSkuFromGoogle is called.
     */
    @JsonIgnore
    private String skuFromGoogle;

    public String getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSku() {
        return sku;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Overwrites the parsed price; priceDisplayText is not updated with it and needs its own
     * setter call to stay consistent.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getPriceDisplayText() {
        return priceDisplayText;
    }

    public void setPriceDisplayText(String priceDisplayText) {
        this.priceDisplayText = priceDisplayText;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getSkuFromGoogle() {
        return skuFromGoogle;
    }

    public void setSkuFromGoogle(String skuFromGoogle) {
        this.skuFromGoogle = skuFromGoogle;
    }
}
