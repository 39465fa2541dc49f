/*
 * Gives the pages of a reply to code that works through ListContainer. setList swaps in the given
 * list object itself.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The pages of a book: {"items":[PageInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMeta implements ListContainer<PageInfo> {
    /**
     * Starts as an empty list, so a reply without the items key gives an empty list rather than
     * null.
     */
    @JsonProperty("items")
    private List<PageInfo> items = new ArrayList<>();

    @Override
    public void setList(List<PageInfo> list) {
        items = list;
    }

    @Override
    public List<PageInfo> getList() {
        return items;
    }
}
