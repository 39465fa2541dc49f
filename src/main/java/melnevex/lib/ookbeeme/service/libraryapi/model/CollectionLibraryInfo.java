package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One title on a shelf (collection) of the user as the collection sync gives it back: the shelf
 * name, the title's key and item type, and when it was synced. The sync sends the same keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionLibraryInfo {
    @JsonProperty("collectionName")
    private String collectionName;

    @JsonProperty("key")
    private String key;

    @JsonProperty("itemType")
    private String itemType;

    @JsonProperty("syncTimeStamp")
    private String syncTimeStamp;

    public String getCollectionName() {
        return collectionName;
    }

    public String getKey() {
        return key;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSyncTimeStamp() {
        return syncTimeStamp;
    }
}
