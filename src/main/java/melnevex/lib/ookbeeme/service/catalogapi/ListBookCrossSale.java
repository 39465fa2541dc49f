/*
 * Jackson binds the reply's "items" array into this holder, and callers read or replace the list
 * through the ListContainer methods. The list starts empty, so a reply without "items" still
 * yields a non-null list.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * {"items":[BookCrossSaleInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListBookCrossSale implements ListContainer<BookCrossSaleInfo> {
    @JsonProperty("items")
    private List<BookCrossSaleInfo> items = new ArrayList<>();

    @Override
    public void setList(List<BookCrossSaleInfo> list) {
        // Stores the given reference as is, with no copy; passing null makes getList return null.
        items = list;
    }

    @Override
    public List<BookCrossSaleInfo> getList() {
        return items;
    }
}
