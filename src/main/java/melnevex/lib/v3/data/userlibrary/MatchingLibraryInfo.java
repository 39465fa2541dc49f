/*
 * Persists, through ORMLite in the per-user library database, which issue code belongs to which
 * shelf. A sync status records whether that pairing still has to be added to or deleted from the
 * server. Instances are built from a CollectionLibraryInfo or from raw values, then saved with
 * createOrUpdateToDatabase. That method reuses the id of a matching stored row, so saving the same
 * pairing updates it rather than inserting a second row.
 */
package melnevex.lib.v3.data.userlibrary;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfo;

@DatabaseTable(tableName = "UserMatchingLibraryInfo")
public class MatchingLibraryInfo implements Serializable, Comparable<MatchingLibraryInfo>{

    /**
     * The value is what the status column stores, so changing these numbers would misread existing
     * rows.
     */
    public enum SyncStatus {
        Normal(0), MustAddToServer(1), MustDeleteToServer(2);
        private int value;
        private SyncStatus(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * 0 means not yet stored, and ORMLite then generates the id; a non-zero id set beforehand is
     * inserted as given.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField
    private String itemType;

    @DatabaseField
    private String issueCode;

    @DatabaseField
    private String timeStamp;

    @DatabaseField
    private int status;

    @DatabaseField
    private String shelfName;

    /**
     * Set only through setOldShelfName; the constructors leave it null.
     */
    @DatabaseField
    private String oldShelfName;

    public MatchingLibraryInfo(){

    }
    public MatchingLibraryInfo(CollectionLibraryInfo info, SyncStatus status){
        this.itemType = info.getItemType();
        this.issueCode = info.getKey();
        this.timeStamp = info.getSyncTimeStamp();
        this.status = status.getValue();
        this.shelfName = info.getCollectionName();
        this.id = getId();
    }

    public MatchingLibraryInfo(String itemType, String issueCode, String timeStamp, SyncStatus status, String shelfName){
        this.itemType = itemType;
        this.issueCode = issueCode;
        this.timeStamp = timeStamp;
        this.status = status.getValue();
        // Trims the shelf name, so a null one throws; the CollectionLibraryInfo constructor stores
        // its name untrimmed.
        this.shelfName = shelfName.trim();
        this.id = getId();
    }

    public String getItemType() {
        return itemType;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public SyncStatus getStatus() {
        if(status == SyncStatus.MustAddToServer.getValue())
            return SyncStatus.MustAddToServer;
        if(status == SyncStatus.MustDeleteToServer.getValue())
            return SyncStatus.MustDeleteToServer;
        if(status == SyncStatus.Normal.getValue())
            return SyncStatus.Normal;
        // A stored value outside 0 to 2 reads as Normal.
        return SyncStatus.Normal;
    }

    public String getShelfName() {
        return shelfName;
    }

    public int getId() {
        return id;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setStatus(SyncStatus status) {
        this.status = status.getValue();
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public void setOldShelfName(String name){
        this.oldShelfName = name;
    }

    public String getOldShelfName(){
        return oldShelfName;
    }

    @Override
    public int compareTo(MatchingLibraryInfo o) {
        // Always 0: every pair compares equal.
        return 0;
    }

    public boolean createOrUpdateToDatabase(Context mContext, String username){
        boolean result = false;
        OrmUserLibraryDatabaseManager manager = OrmUserLibraryDatabaseManager.getInstance(mContext, username);
        MatchingLibraryInfo existing = manager.getMatchingLibraryInfo(this.getIssueCode(), this.getShelfName());
        // Only a new row takes the id of the row for the same issue code (a null code matches any
        // row of the shelf, so it must be the shelf's own row).
        if(existing != null && this.id == 0 && TextUtils.equals(existing.getIssueCode(), this.getIssueCode()))
            this.id = existing.getId();
        try {
            // createOrUpdate inserts when the id is 0 or absent from the table, and otherwise
            // updates the row with that id.
            Dao.CreateOrUpdateStatus status = manager.getHelper().getUserLibraryMatchingInfoDao().createOrUpdate(this);
            // Returns false on any exception, which is printed and not rethrown.
            if(status.isCreated() || status.isUpdated())
                result = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    public boolean deleteFromDatabase(Context mContext, String username){
        boolean result = false;
        OrmUserLibraryDatabaseManager manager = OrmUserLibraryDatabaseManager.getInstance(mContext, username);
        try {
            int res = manager.getHelper().getUserLibraryMatchingInfoDao().delete(this);
            // ORMLite deletes by this object's id; the result is true only when exactly one row
            // went, so an item whose id matches no row gives false.
            if(res == 1)
                result = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }
}
