/*
 * Jackson binds the reply's "items" array into this holder, and callers read or replace the list
 * through the ListContainer methods. The list starts empty, so a reply without "items" still gives
 * an empty list, not null.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * {"items":[DynamicStoreInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListDynamicStoreInfo implements ListContainer<DynamicStoreInfo> {
    @JsonProperty("items")
    private List<DynamicStoreInfo> items = new ArrayList<>();

    @Override
    public void setList(List<DynamicStoreInfo> list) {
        // Keeps the caller's list itself, so later changes to that list show through getList.
        items = list;
    }

    @Override
    public List<DynamicStoreInfo> getList() {
        return items;
    }
}
