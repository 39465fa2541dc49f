package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.FileInfo;
import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * A group of content files (page images, preview pages, assets) with the URLs they are fetched
 * from: {"items":[FileInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageGroupInfo implements ListContainer<FileInfo> {
    @JsonProperty("items")
    private List<FileInfo> items = new ArrayList<>();

    @Override
    public void setList(List<FileInfo> list) {
        items = list;
    }

    @Override
    public List<FileInfo> getList() {
        return items;
    }
}
