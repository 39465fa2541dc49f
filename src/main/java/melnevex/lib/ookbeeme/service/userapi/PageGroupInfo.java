package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.FileInfo;
import melnevex.lib.loader.FileInfoParser;
import melnevex.lib.loader.JsonConvertException;
import melnevex.lib.ookbeeme.service.ListContainer;

import org.json.JSONObject;

/**
 * A group of content files (page images, preview pages, assets) with the URLs they are fetched
 * from: {"items":[FileInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageGroupInfo implements ListContainer<FileInfo> {
    private List<FileInfo> items = new ArrayList<>();

    /**
     * Each file is read with the book service's file keys (FileId, PrimaryUrl, ...), as FileInfo
     * has no bean form.
     */
    @JsonProperty("items")
    public void setItems(List<Map<String, Object>> files) throws JsonConvertException {
        List<FileInfo> list = new ArrayList<>();
        for (Map<String, Object> file : files) {
            list.add((FileInfo) new FileInfoParser().parse(new JSONObject(file).toString()));
        }
        items = list;
    }

    @Override
    public void setList(List<FileInfo> list) {
        items = list;
    }

    @Override
    public List<FileInfo> getList() {
        return items;
    }
}
