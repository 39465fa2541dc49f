package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The list of book issues <br/>
 *
 */
public class ListBookIssue implements ListContainer<BookIssueInfo> {

    /**
     * Constructor <br/>
     */
    public ListBookIssue() {

    }

    /**
     * List of objects <br/>
     * All items in the list are BookIssueInfo objects <br/>
     */
    @JsonProperty("items")
    private List<BookIssueInfo> _list = new ArrayList<BookIssueInfo>();

    /**
     * Returns the backing list itself, so callers' changes affect this object. It is empty, not
     * null, when the JSON lacks "items".
     */
    @Override
    public List<BookIssueInfo> getList() {
        return _list;
    }

    @Override
    public void setList(List<BookIssueInfo> list) {
        this._list = list;
    }

}
