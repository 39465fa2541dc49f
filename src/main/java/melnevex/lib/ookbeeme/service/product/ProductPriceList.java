package melnevex.lib.ookbeeme.service.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The products a payment channel sells, each with its price.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductPriceList {

    @JsonProperty("items")
    private List<ProductPriceInfo> items = new ArrayList<ProductPriceInfo>();

    public List<ProductPriceInfo> getItems() {
        return items;
    }
}
