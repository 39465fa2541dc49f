/*
 * Holds the magazine entries that Jackson reads from a JSON object's "items" array, and exposes
 * them through the ListContainer getter and setter for code written against that interface.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Class List All MagazineInfo
 */
public class ListMetaMagazineInfo implements ListContainer<MetaMagazineInfo> {
    /**
     * Begins empty, so getList returns an empty list when "items" is absent.
     */
    @JsonProperty("items")
    private List<MetaMagazineInfo> _list = new ArrayList<MetaMagazineInfo>();

    @Override
    public void setList(List<MetaMagazineInfo> list) {
        _list = list;
    }

    @Override
    public List<MetaMagazineInfo> getList() {
        return _list;
    }
}
