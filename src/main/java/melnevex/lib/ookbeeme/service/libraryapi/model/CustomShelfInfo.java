/*
 * Persists one book-to-custom-shelf link in the ORMLite table CustomShelf, with a sync state
 * telling what must still be sent to the server. Rows are saved and removed through the DAO from
 * MeCustomShelfOrmDbManager for the given context and phone id. Saving first looks up a row with
 * the same issue code and shelf name, so a new object updates that row instead of adding another.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.database.MeCustomShelfOrmDbManager;

@DatabaseTable(tableName = "CustomShelf")
public class CustomShelfInfo implements Serializable, Comparable<CustomShelfInfo> {

    /**
     * Match the field names, which ORMLite uses as column names by default, so queries can name
     * columns through these constants.
     */
    public static final String ISSUE_CODE = "issueCode";
    public static final String SHELF_NAME = "shelfName";
    public static final String STATUS = "status";
    public static final String TIME_STAMP = "timeStamp";

    public static final int NONE_TYPE = -1;

    @DatabaseField
    private int itemType;

    @DatabaseField
    private String issueCode;

    @DatabaseField
    private String timeStamp;

    @DatabaseField
    private int status;

    /**
     * Stays 0 until a row is created for the object, which createOrUpdateToDatabase checks.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField
    private String shelfName;

    @DatabaseField
    private String oldShelfName;

    public CustomShelfInfo() {

    }

    /**
     * A null shelfName throws on trim, as does a null status on getValue.
     */
    public CustomShelfInfo(int itemType, String issueCode, String timeStamp, Status status, String shelfName) {
        this.itemType = itemType;
        this.issueCode = issueCode;
        this.timeStamp = timeStamp;
        this.status = status.getValue();
        this.shelfName = shelfName.trim();
        this.id = getId();

    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    /**
     * Fills an empty or null stamp with the current ISO time and keeps it, so later calls and
     * saves see the same value.
     */
    public String getTimeStamp() {
        if(TextUtils.isEmpty(timeStamp)){
            timeStamp = DateUtils.getCurrentIsoTime();
        }
        return timeStamp;
    }

    public void setTimeStamp(String timestamp) {
        this.timeStamp = timestamp;
    }

    /**
     * Any stored number other than 1 or 2 reads as Normal.
     */
    public Status getStatus() {
        if(this.status == Status.MustAddToServer.getValue())
            return Status.MustAddToServer;
        else if(this.status == Status.MustDeleteToServer.getValue())
            return Status.MustDeleteToServer;
        else if(this.status == Status.Normal.getValue())
            return Status.Normal;
        return Status.Normal;
    }

    public void setStatus(Status status) {
        this.status = status.getValue();
    }

    public String getShelfName() {
        return shelfName;
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public String getOldShelfName() {
        return oldShelfName;
    }

    public void setOldShelfName(String oldShelfName) {
        this.oldShelfName = oldShelfName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns true when the DAO reports a create or an update, and false when it reports neither
     * or throws; the exception is only printed.
     */
    public boolean createOrUpdateToDatabase(Context context, String sharePreferencesPhoneId) {
        final MeCustomShelfOrmDbManager dbCustomShelfManager = MeCustomShelfOrmDbManager.getInstance(context, sharePreferencesPhoneId);
        CustomShelfInfo existing = dbCustomShelfManager.getCustomShelfInfo(this.getIssueCode(), this.getShelfName());
        // Only an unsaved object (id 0) takes the existing row's id, so createOrUpdate overwrites
        // that issue/shelf row; an object with its own id keeps it.
        if (existing != null && this.id == 0) {
            this.id = existing.getId();
        }
        try {
            Dao.CreateOrUpdateStatus status = dbCustomShelfManager.getHelper().getCustomShelfInfoDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * ORMLite deletes by the id field, so only exactly one removed row counts as success; zero
     * rows or an exception give false.
     */
    public boolean deleteFromDatabase(Context context, String sharePreferencesPhoneId) {
        final MeCustomShelfOrmDbManager dbCustomShelfManager = MeCustomShelfOrmDbManager.getInstance(context, sharePreferencesPhoneId);
        boolean isCorrect = true;
        try {
            int result = dbCustomShelfManager.getHelper().getCustomShelfInfoDao().delete(this);
            if (result == 1) {
                isCorrect = true;
            } else {
                isCorrect = false;
            }
        } catch (Exception e) {
            isCorrect = false;
            e.printStackTrace();
        }

        return isCorrect;
    }

    /**
     * Treats every pair as equal, so a stable sort such as Collections.sort leaves the order
     * unchanged.
     */
    @Override
    public int compareTo(CustomShelfInfo customShelfInfo) {
        return 0;
    }


    /**
     * Sync states, persisted as their ints 0, 1 and 2.
     */
    public enum Status {
        Normal(0),
        MustAddToServer(1),
        MustDeleteToServer(2);

        private int mValue;

        private Status(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }
}
