/*
 * Holds one reading bookmark for sync. It can be filled three ways: by Jackson through the
 * annotated fields, by the value constructor for a new local bookmark, or by the deprecated
 * constructor from a JSONObject that uses the older property names. The text syncLastDate is the
 * source of truth. getDateOfSyncLastDate parses it into the cached dateSyncLastDate each time it
 * is called. The type is one of the two constants, chosen from an issue-type number.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

import melnevex.lib.AppUtils;
import melnevex.lib.util.DateUtils;

import org.json.JSONObject;

public class UserSyncBookMarkInfo {
    /**
     * The value constructor assigns TYPE_BOOK or TYPE_MAGAZINE. Other paths store whatever text
     * they are given.
     */
    public static final String TYPE_BOOK = "Book";
    public static final String TYPE_MAGAZINE = "Magazine";

    // Properties on Service
    private static final String IssueCode = "IssueCode";
    /**
     * This key, with the keys next to it, names the properties read by the deprecated JSONObject
     * constructor. IssueCode fills bookCode and Savename fills markName.
     */
    private static final String Type = "Type";
    private static final String BookMarkId = "BookMarkId";
    private static final String PageIndex = "PageIndex";
    private static final String ChapterIndex = "ChapterIndex";
    private static final String AmountPage = "AmountPage";
    private static final String SyncLastDate = "SyncLastDate";
    private static final String LastPageIndex = "LastPageIndex";
    private static final String Savename = "Savename";
    private static final String __type = "__type";
    /**
     * A cache derived from syncLastDate, refreshed by each call to getDateOfSyncLastDate.
     */
    private Date dateSyncLastDate;
    /**
     * No constructor sets this field, so it starts false until setIsedit is called.
     */
    private boolean isEdit;

    @JsonProperty(value = "bookCode")
    private String bookCode = "";
    @JsonProperty(value = "type")
    private String type;
    @JsonProperty(value = "bookMarkId")
    private int bookMarkId = -1;
    @JsonProperty(value = "pageIndex")
    private int pageIndex;
    private int presentIndex;
    @JsonProperty(value = "markName")
    private String markName = "";
    @JsonProperty(value = "chapterIndex")
    private int chapterIndex;
    @JsonProperty(value = "amountPage")
    private int amountPage;
    @JsonProperty(value = "syncLastDate")
    private String syncLastDate;
    @JsonProperty(value = "lastPageIndex")
    private int lastPageIndex;
    @JsonProperty(value = "mPageIndexName")
    private String mPageIndexName = "";

    private String typeCode;

    public UserSyncBookMarkInfo() {

    }

    /**
     * typeIssue 1 gives TYPE_BOOK, and any other value, such as 0 or 2, gives TYPE_MAGAZINE. The
     * sync time is stamped as the current ISO time when the object is built. bookMarkId stays -1,
     * and the chapter, amount and last-page fields stay 0.
     */
    public UserSyncBookMarkInfo(String bookCode, int pageIndex, int presentIndex, String markName, int typeIssue, String pageIndexName) {
        this.bookCode = bookCode;
        this.pageIndex = pageIndex;
        this.presentIndex = presentIndex;
        this.markName = markName;
        mPageIndexName = pageIndexName;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        this.syncLastDate = DateUtils.getCurrentIsoTime();
        this.dateSyncLastDate = getDateOfSyncLastDate();

        if (typeIssue == 1) {
            this.type = TYPE_BOOK;
        } else {
            this.type = TYPE_MAGAZINE;
        }
    }

    @Deprecated
    public UserSyncBookMarkInfo(JSONObject jsonProp) {
        // optString gives an empty string for an absent key and optInt gives 0, so missing keys
        // never throw here.
        this.typeCode = jsonProp.optString(__type);
        this.bookCode = jsonProp.optString(IssueCode);
        this.type = jsonProp.optString(Type);
        this.bookMarkId = jsonProp.optInt(BookMarkId);
        this.pageIndex = jsonProp.optInt(PageIndex);
        this.chapterIndex = jsonProp.optInt(ChapterIndex);
        this.amountPage = jsonProp.optInt(AmountPage);
        // The default is null instead of optString's empty string. That way the null check in
        // getDateOfSyncLastDate skips parsing when the key is absent.
        this.syncLastDate = jsonProp.optString(SyncLastDate, null);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        // Parses syncLastDate into dateSyncLastDate; without a sync date it stays null.
        this.dateSyncLastDate = getDateOfSyncLastDate();
        this.lastPageIndex = jsonProp.optInt(LastPageIndex);


        this.markName = jsonProp.optString(Savename);
    }

    public String getResultIssuecode() {
        return this.bookCode;
    }

    public int getBookmarkID() {
        return bookMarkId;
    }

    public int getPageindex() {
        return pageIndex;
    }

    public void setPageindex(int pageindex) {
        this.pageIndex = pageindex;
    }

    public int getChapterindex() {
        return this.chapterIndex;
    }

    public int getAmountpage() {
        return this.amountPage;
    }

    /**
     * This getter has a side effect: it re-parses and overwrites the cache on every call while
     * syncLastDate is set. When syncLastDate is null it returns the last cached value, which is
     * null if none was ever set.
     */
    public Date getDateOfSyncLastDate() {
        if (syncLastDate != null) {
            this.dateSyncLastDate = AppUtils.reparseDate(syncLastDate, "yyyy/MM/dd hh:mm:ss");
        }
        return dateSyncLastDate;
    }

    public String getMarkName() {
        return this.markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public boolean isEdit() {
        return this.isEdit;
    }

    public void setIsedit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public String getSyncLastDate() {
        return syncLastDate;
    }

    /**
     * Returns the label passed to the value constructor, or an empty string by default.
     */
    public String getPageIndexName() {
        return mPageIndexName;
    }
}
