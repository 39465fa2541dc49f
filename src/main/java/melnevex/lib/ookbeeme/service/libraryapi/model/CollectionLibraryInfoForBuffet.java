/*
 * Adds the server fields of a buffet collection to CollectionLibraryInfo: owner account, type,
 * name, create and sync times, and its book entries. Jackson fills them from JSON, and only
 * getters are offered.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class CollectionLibraryInfoForBuffet extends CollectionLibraryInfo{
    @JsonProperty("accountId")
    private int accountId;

    @JsonProperty("collectionType")
    private int collectionType;

    @JsonProperty("collectionName")
    private String collectionName;

    @JsonProperty("dateCreatedUtc")
    private String dateCreatedUtc;

    @JsonProperty("syncTimeUtc")
    private String syncTimeUtc;

    /**
     * Read from the JSON key "id".
     */
    @JsonProperty("id")
    private int collectionId;

    /**
     * Stays null when the response has no "details" key.
     */
    @JsonProperty("details")
    private List<CollectionDetailInfo> collectionDetailInfoList;


    /**
     * Returns this class's own JSON-mapped name.
     */
    @Override
    public String getCollectionName() {
        return collectionName;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getDateCreatedUtc(){
        return dateCreatedUtc;
    }

    public String getSyncTimeUtc() {
        return syncTimeUtc;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public List<CollectionDetailInfo> getCollectionDetailInfoList() {
        return collectionDetailInfoList;
    }

}
