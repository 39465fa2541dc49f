package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ListSearchBook implements ListContainer<SearchBookInfo> {

    /**
     * Constructor<br/>
     */
    public ListSearchBook() {}

    /**
     * List of object <br/>
     * All items in the list are SearchBookInfo objects <br/>
     */
    @JsonProperty("items")
    private List<SearchBookInfo> _list = new ArrayList<SearchBookInfo>();


    /**
     * Returns the backing list. It is an empty ArrayList, not null, unless the JSON sets "items"
     * to null or setList is given null.
     */
    @Override
    public List<SearchBookInfo> getList() {
        return _list;
    }

    @Override
    public void setList(List<SearchBookInfo> list) {
        this._list = list;
    }
}
