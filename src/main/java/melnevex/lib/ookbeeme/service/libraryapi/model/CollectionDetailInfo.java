/*
 * Holds one book entry of a collection as exchanged in JSON, filled either by Jackson from a
 * response or locally from a CustomShelfInfo row. The status is kept as a plain int, written from
 * a MatchingLibraryInfo.SyncStatus or CustomShelfInfo.Status but read back as a
 * UserMatchingLibraryInfoForBuffet.StatusBuffet. The enums are linked only through their matching
 * numbers.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

public class CollectionDetailInfo implements Serializable{
    @JsonProperty("bookCode")
    private String bookCode;

    @JsonProperty("syncTimeUtc")
    private String syncTimeUtc;

    @JsonProperty("dateCreatedUtc")
    private String dateCreatedUtc;

    private int status;

    private String collectionName;

    /**
     * Lets Jackson create an instance before filling the annotated fields.
     */
    public CollectionDetailInfo(){}

    /**
     * dateCreatedUtc stays null here, since only deserialization fills it; a null status throws on
     * getValue.
     */
    public CollectionDetailInfo(String issueCode, String timeStamp, MatchingLibraryInfo.SyncStatus status, String collectionName){
        this.bookCode = issueCode;
        this.syncTimeUtc = timeStamp;
        this.status = status.getValue();
        this.collectionName = collectionName;
    }
    /**
     * syncTimeUtc is never empty on this path, because CustomShelfInfo.getTimeStamp substitutes
     * the current ISO time for an empty stamp.
     */
    public CollectionDetailInfo(CustomShelfInfo customShelfInfo){
        this.bookCode = customShelfInfo.getIssueCode();
        this.syncTimeUtc = customShelfInfo.getTimeStamp();
        this.status = customShelfInfo.getStatus().getValue();
        this.collectionName = customShelfInfo.getShelfName();
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * Returns the value held under the JSON key bookCode.
     */
    public String getIssueCode(){
        return this.bookCode;
    }

    public String getSyncTimeUtc() {
        return this.syncTimeUtc;
    }

    public void setSyncTimeUtc(String syncTimeUtc) {
        this.syncTimeUtc = syncTimeUtc;
    }

    public String getDateCreatedUtc(){
        return dateCreatedUtc;
    }

    /**
     * Returns the first StatusBuffet whose value equals the stored int; a number matching none of
     * the five checked constants reads as Normal.
     */
    public UserMatchingLibraryInfoForBuffet.StatusBuffet getStatus() {
        if(this.status == UserMatchingLibraryInfoForBuffet.StatusBuffet.MustAddToServer.getValue())
            return UserMatchingLibraryInfoForBuffet.StatusBuffet.MustAddToServer;
        else if(this.status == UserMatchingLibraryInfoForBuffet.StatusBuffet.MustDeleteToServer.getValue())
            return UserMatchingLibraryInfoForBuffet.StatusBuffet.MustDeleteToServer;
        else if(this.status == UserMatchingLibraryInfoForBuffet.StatusBuffet.Normal.getValue())
            return UserMatchingLibraryInfoForBuffet.StatusBuffet.Normal;
        else if(this.status == UserMatchingLibraryInfoForBuffet.StatusBuffet.MustRenameToServer.getValue())
            return UserMatchingLibraryInfoForBuffet.StatusBuffet.MustRenameToServer;
        else if(this.status == UserMatchingLibraryInfoForBuffet.StatusBuffet.MustDeleteShelfToServer.getValue())
            return UserMatchingLibraryInfoForBuffet.StatusBuffet.MustDeleteShelfToServer;

        return UserMatchingLibraryInfoForBuffet.StatusBuffet.Normal;
    }

    public void setStatus(MatchingLibraryInfo.SyncStatus status) {
        this.status = status.getValue();
    }
}
