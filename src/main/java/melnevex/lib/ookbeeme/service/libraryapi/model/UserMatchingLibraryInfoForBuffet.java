/*
 * Carries one shelf's buffet sync state: its account, id, name, time, pending action and book
 * details. The full constructor converts its inputs as it stores them: it stores the status as its
 * int value, the collection id as text and the shelf name trimmed. getStatusBuffet later turns
 * that int back into a StatusBuffet. The buffet sync request reads these getters to build one
 * payload entry per shelf.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

public class UserMatchingLibraryInfoForBuffet extends MatchingLibraryInfo {
    /**
     * Stays null after the no-argument constructor until setCollectionDetailInfoList is called.
     * getCollectionDetailInfoList iterates it, so it must be set before that call.
     */
    private Collection<CollectionDetailInfo> mCollectionDetailInfoList;

    private String collectionId;
    private int accountId;
    private int collectionType;
    private String timeStamp;
    private int status;
    private String shelfName;
    private String oldShelfName;

    public UserMatchingLibraryInfoForBuffet() {

    }

    public UserMatchingLibraryInfoForBuffet(int accountId
        , int collectionId
        , String syncTimeUtc
        , MatchingLibraryInfo.SyncStatus status
        , String shelfName
        , int collectionType
        , List<CollectionDetailInfo> mCollectionDetailInfoList) {
        this.timeStamp = syncTimeUtc;
        this.status = status.getValue();
        // trim is called on the argument, so a null shelf name throws here. setShelfName stores
        // its value without trimming.
        this.shelfName = shelfName.trim();
        // The id is kept as text, so 42 becomes "42". The buffet sync request sends it in that
        // form as CollectionId.
        this.collectionId = String.valueOf(collectionId);
        this.accountId = accountId;
        this.collectionType = collectionType;
        this.mCollectionDetailInfoList = mCollectionDetailInfoList;
    }

    /**
     * Builds a new ArrayList on each call, so a caller that edits the result does not change the
     * held collection. The result keeps the held iteration order.
     */
    public List<CollectionDetailInfo> getCollectionDetailInfoList() {
        ArrayList<CollectionDetailInfo> result = new ArrayList<>();
        for (CollectionDetailInfo item : mCollectionDetailInfoList) {
            result.add(item);
        }
        return result;
    }

    public void setCollectionDetailInfoList(List<CollectionDetailInfo> collectionDetailInfoList) {
        this.mCollectionDetailInfoList = collectionDetailInfoList;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public String getSyncTimeUtc() {
        return timeStamp;
    }

    /**
     * Compares the stored int with each action code in turn. For example, 2 yields
     * MustDeleteToServer. Any value outside 0 to 4, such as 7, yields Normal.
     */
    public StatusBuffet getStatusBuffet() {
        return status == StatusBuffet.MustAddToServer.getValue() ? StatusBuffet.MustAddToServer
            : status == StatusBuffet.MustDeleteToServer.getValue() ? StatusBuffet.MustDeleteToServer
            : status == StatusBuffet.Normal.getValue() ? StatusBuffet.Normal
            : status == StatusBuffet.MustRenameToServer.getValue() ? StatusBuffet.MustRenameToServer
            : status == StatusBuffet.MustDeleteShelfToServer.getValue() ? StatusBuffet.MustDeleteShelfToServer
            : StatusBuffet.Normal;
    }

    @Override
    public String getShelfName() {
        return shelfName;
    }

    public void setSyncTimeUtc(String syncTimeUtc) {
        this.timeStamp = syncTimeUtc;
    }

    /**
     * Stores only the int value of the SyncStatus. getStatusBuffet reads it back by that number,
     * so a SyncStatus with value 3 reads as MustRenameToServer.
     */
    @Override
    public void setStatus(SyncStatus status) {
        this.status = status.getValue();
    }

    @Override
    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    @Override
    public void setOldShelfName(String oldShelfName) {
        this.oldShelfName = oldShelfName;
    }

    @Override
    public String getOldShelfName() {
        return this.oldShelfName;
    }

    /**
     * The buffet request sends getValue of these constants, as text, in each item's action field.
     */
    public enum StatusBuffet {
        Normal(0),
        MustAddToServer(1),
        MustDeleteToServer(2),
        MustRenameToServer(3),
        MustDeleteShelfToServer(4);

        private int mValue;

        StatusBuffet(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
