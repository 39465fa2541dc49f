package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ListMagazineIssue implements ListContainer<MagazineIssueInfo> {
    /**
     * Constructor <br/>
     */
    public ListMagazineIssue() {

    }

    /**
     * List of objects <br/>
     * All items in the list are MagazineIssueInfo objects <br/>
     */
    @JsonProperty("items")
    private List<MagazineIssueInfo> _list = new ArrayList<MagazineIssueInfo>();

    /**
     * Returns the backing list itself. It stays empty when "items" is missing, but becomes null
     * after setList(null).
     */
    @Override
    public List<MagazineIssueInfo> getList() {
        return _list;
    }

    @Override
    public void setList(List<MagazineIssueInfo> list) {
        this._list = list;
    }

}
