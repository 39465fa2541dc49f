/*
 * Records each queued download's state, progress and timestamp, keyed by issue code, content type
 * and file format. Content type, format and queue state are stored as int codes and converted to
 * and from their types on each get and set.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;

/**
 * Download Queue Cache will be save progress and what we want to download
 */

@DatabaseTable(tableName = "DownloadQueueCacheInfo")
public class DownloadQueueCacheInfo {
    /**
     * Placeholder timestamp that new entries keep until setDownloadQueueTimeStamp replaces it.
     */
    public static final String dummyTimeStamp = "2010-03-01T00:00:00Z";

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int downloadQueueCacheId;

    @DatabaseField
    private int formatIntValue;

    @DatabaseField
    private int contentTypeIntValue;

    @DatabaseField
    private int downloadQueueProgress = 0;

    @DatabaseField
    private String downloadQueueTimeStamp = dummyTimeStamp;

    @DatabaseField
    private String issueCode;

    /**
     * New entries start as None.
     */
    @DatabaseField
    private int downloadQueueStatusIntValue = DownloadQueueStatus.None.getValue();

    public String getDownloadQueueTimeStamp(){
        return downloadQueueTimeStamp;
    }

    public int getDownloadQueueProgress(){
        return downloadQueueProgress;
    }

    /**
     * Only Pause and Queue are matched, and any other stored value reads as None.
     */
    public DownloadQueueStatus getDownloadQueueStatus(){
        if(DownloadQueueStatus.Pause.getValue() == downloadQueueStatusIntValue){
            return DownloadQueueStatus.Pause;
        }
        else if(DownloadQueueStatus.Queue.getValue() == downloadQueueStatusIntValue){
            return DownloadQueueStatus.Queue;
        }
        else{
            return DownloadQueueStatus.None;
        }
    }

    public ContentType getContentType(){
        return ContentType.parseType(contentTypeIntValue);
    }

    public FileFormat getFormat(){
        return FileFormat.fromCode(formatIntValue);
    }

    /**
     * Joins row id, content type code and format code with underscores: row 5, type 2, format 3
     * gives "5_2_3". The row id is 0 before the database assigns one.
     */
    public String getId(){
        return downloadQueueCacheId + "_" + contentTypeIntValue + "_" + formatIntValue;
    }

    public String getIssueCode(){
        return issueCode;
    }

    public void setDownloadQueueTimeStamp(String downloadQueueTimeStamp) {
        this.downloadQueueTimeStamp = downloadQueueTimeStamp;
    }

    public void setDownloadQueueProgress(int downloadQueueProgress) {
        this.downloadQueueProgress = downloadQueueProgress;
    }

    public void setDownloadQueueStatus(DownloadQueueStatus downloadQueueStatus) {
        this.downloadQueueStatusIntValue = downloadQueueStatus.getValue();
    }

    public void setContentType(ContentType contentType) {
        this.contentTypeIntValue = contentType.getIntValue();
    }

    public void setFormat(FileFormat fileFormat) {
        this.formatIntValue = fileFormat.getCode();
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    /**
     * Leaves out the row id, unlike getId, so entries for the same issue, type and format share
     * one key.
     */
    public String getSharePreferencesKey(){
        return getIssueCode() + "_" + getContentType().getIntValue() + "_" + getFormat().getCode();
    }
}
