/*
 * Holds the audio entries that Jackson reads from a JSON object's "items" array, and exposes them
 * through the ListContainer getter and setter so code written against ListContainer can handle
 * them.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Class List All MetaAudioInfo
 */
public class ListMetaAudioInfo implements ListContainer<MetaAudioInfo> {
    /**
     * Starts as an empty list, so getList gives an empty list, not null, when the JSON has no
     * "items" key.
     */
    @JsonProperty("items")
    private List<MetaAudioInfo> _list = new ArrayList<>();

    @Override
    public void setList(List<MetaAudioInfo> list) {
        _list = list;
    }

    @Override
    public List<MetaAudioInfo> getList() {
        return _list;
    }
}
