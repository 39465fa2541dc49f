/*
 * Maps the JSON "items" array to a list of buffet collections.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class CollectionLibraryBuffetListInfos{
    /**
     * Starts as an empty list, so a response without "items" gives an empty list rather than null.
     */
    @JsonProperty("items")
    private List<CollectionLibraryInfoForBuffet> _list = new ArrayList<>();

    public List<CollectionLibraryInfoForBuffet> getList() {
        return _list;
    }

    public void setList(List<CollectionLibraryInfoForBuffet> _list) {
        this._list = _list;
    }
}
