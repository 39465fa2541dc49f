/*
 * Holds the book entries that Jackson reads from a JSON object's "items" array, and exposes them
 * through the ListContainer getter and setter for code written against that interface.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Class List All BookInfo
 */
public class ListMetaBookInfo implements ListContainer<MetaBookInfo> {
    /**
     * Begins empty, so a response without "items" still yields a usable list.
     */
    @JsonProperty("items")
    private List<MetaBookInfo> _list = new ArrayList<MetaBookInfo>();

    @Override
    public void setList(List<MetaBookInfo> list) {
        _list = list;
    }

    @Override
    public List<MetaBookInfo> getList() {
        return _list;
    }
}
