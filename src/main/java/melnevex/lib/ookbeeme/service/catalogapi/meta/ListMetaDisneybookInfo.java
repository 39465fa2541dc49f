/*
 * Holds the Disney book entries that Jackson reads from a JSON object's "items" array, and exposes
 * them through the ListContainer getter and setter so code written against that interface can use
 * them.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Class List All DisneybookInfo
 */
public class ListMetaDisneybookInfo implements ListContainer<MetaDisneybookInfo> {
    @JsonProperty("items")
    private List<MetaDisneybookInfo> _list = new ArrayList<MetaDisneybookInfo>();

    @Override
    public void setList(List<MetaDisneybookInfo> list) {
        // Keeps the caller's list reference as given, with no copy and no null check.
        _list = list;
    }

    @Override
    public List<MetaDisneybookInfo> getList() {
        return _list;
    }
}
