/*
 * Holds the PriceStoreInfo list that Jackson reads from the JSON key items; the field is null
 * until it is set.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ListPriceStoreInfo{

    public void setList(List<PriceStoreInfo> list) {
        this.list = list;
    }

    public List<PriceStoreInfo> getList() {
        return list;
    }

    @JsonProperty("items")
    private List<PriceStoreInfo> list;
}
