/*
 * Jackson binds the "items" array of a bookmark reply into this holder, and callers read or
 * replace the list through the ListContainer methods. The list starts as an empty ArrayList, so a
 * reply without "items" still gives an empty list.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The bookmarks synced for one issue: {"items":[UserSyncBookMarkInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListUserSyncBookMarkInfo implements ListContainer<UserSyncBookMarkInfo> {
    @JsonProperty("items")
    private List<UserSyncBookMarkInfo> items = new ArrayList<>();

    @Override
    public void setList(List<UserSyncBookMarkInfo> list) {
        // Keeps the reference it is given; a null argument makes getList return null.
        items = list;
    }

    @Override
    public List<UserSyncBookMarkInfo> getList() {
        return items;
    }
}
