/*
 * Models one entry of a user's library as decoded from JSON, covering books, magazines, newspapers
 * and audiobooks, and adapts it to the reader interfaces it implements. Most behaviour branches on
 * the itemType string, usually compared case-insensitively against the TYPE constants, and on
 * defaultFormat to pick the file format. A few getters replace a null field with an empty string
 * and store it. The item can also be turned into a UserLibraryInfo-backed AudioBookIssue for
 * playback, or into a LibraryUserInfoRequest record.
 */
package k.library;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.json.JSONObject;

public class LibraryItem extends MagazineIssueInfoReaderCore implements Serializable, IssueInfo, FormatSource {


    @JsonProperty("id")
    private int itemId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("displayName")
    private String displayName;

    @JsonProperty("headCode")
    private String headCode;

    @JsonProperty("author")
    private String author;

    @JsonProperty("narrator")
    private String narrator;

    @JsonProperty("duration")
    private int duration;

    @JsonProperty("itemCode")
    private String itemCode;

    @JsonProperty("code")
    private String code;

    @JsonProperty("bookSeriesName")
    private String bookSeriesName;

    @JsonProperty("bookSeriesCode")
    private String bookSeriesCode;

    @JsonProperty("bookSeriesOrder")
    private int bookSeriesOrder;

    @JsonProperty("itemType")
    private String itemType; /* Book, Magazine, Newspaper, Audio */

    @JsonProperty("defaultFormat")
    private String defaultFormat;  /* pdf, epub, ixvavel */

    @JsonProperty("hash")
    private String hash;

    @JsonProperty("coverUrl")
    private String coverUrl;

    @JsonProperty("contentRevision")
    private int contentRevision;

    @JsonProperty("isReadNow")
    private boolean isReadNow;

    @JsonProperty("isMatureContent")
    private boolean matureContent;

    @JsonProperty("readDirection")
    private int readDirection;  /* 1 = inverted */

    @JsonProperty("isRemove")
    private boolean removed;




    @JsonProperty("dueDate")
    private String dueDate;


    @JsonProperty("purchaseDate")
    private String purchaseDate;

    @JsonProperty("loanDate")
    private String loanDate;

    @JsonProperty("issueDate")
    private String issueDate;

    @JsonProperty("thumbnailUrl")
    private String thumbnailUrl;

    @JsonProperty("cacheKey")
    private String cacheKey;

    @JsonProperty("contentPath")
    private String contentPath;


    private boolean sample;



    /**
     * The isX helpers and resolveKindCode match these ignoring case, but none of them checks
     * TYPE_WRITER_BOOK, so such items take the default branches.
     */
    public static final String TYPE_BOOK = "Book";
    public static final String TYPE_MAGAZINE = "Magazine";
    public static final String TYPE_NEWSPAPER = "Newspaper";
    public static final String TYPE_WRITER_BOOK = "WriterBook";
    public static final String TYPE_AUDIO = "Audio";


    // getters, setters
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        // A null name is replaced with "" and kept, so this never returns null.
        if (name == null) {
            name = "";
        }
        return name;
    }

    public boolean isReadNow() { return isReadNow; }

    @Override
    public boolean isSample() { return sample; }

    public void setSample(boolean isSample) { this.sample = isSample; }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public int getContentRevision() {
        return contentRevision;
    }

    public boolean isRemoved() {
        return removed;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) { this.itemType = itemType; }

    public String getHash() {
        return hash;
    }

    public String getHeadCode() {
        return headCode;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) { this.issueDate = issueDate; }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public int getItemId() {
        return itemId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBookSeriesName() {
        return bookSeriesName;
    }

    public String getBookSeriesCode() {
        return bookSeriesCode;
    }

    public int getBookSeriesOrder() {
        return bookSeriesOrder;
    }

    @Override
    public String getAuthor() {
        // As with getName, a null author becomes a stored empty string, so toLibraryRecord, which
        // reads this getter, never copies a null author.
        if (author == null) {
            author = "";
        }
        return author;
    }

    public void setAuthor(String author) { this.author = author; }

    public int getReadDirection() {
        return readDirection;
    }

    public boolean isMatureContent() {
        return matureContent;
    }

    public String getLoanDate() {
        return loanDate;
    }

    public String getDueDate() {
        // Callers get "" instead of null for a missing due date, and the field keeps that value.
        if (dueDate == null) {
            dueDate = "";
        }
        return dueDate;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) { this.itemCode = itemCode; }

    public int getDuration() {
        return duration;
    }

    public String getNarrator() {
        return narrator;
    }

    // helper functions

    public boolean isBook() {
        // Throws NullPointerException if itemType is null; every type helper and resolveKindCode
        // share this precondition.
        return getItemType().equalsIgnoreCase(TYPE_BOOK);
    }

    public boolean isMagazine() {
        return getItemType().equalsIgnoreCase(TYPE_MAGAZINE);
    }

    public boolean isNewspaper() {
        return getItemType().equalsIgnoreCase(TYPE_NEWSPAPER);
    }

    public boolean isAudio() {
        return getItemType().equalsIgnoreCase(TYPE_AUDIO);
    }

   
    @Override
    public FileFormat getActiveFormat() {
        // The format is decided from defaultFormat first, in the order PDF, EPUB, Ixvavel. The
        // item type counts only when none of those matches, so an audio item whose defaultFormat
        // is "pdf" reports PDF, and any other case gives NONE.
        return isPDFFormat() ? FileFormat.PDF : isEpubFormat() ? FileFormat.Epub : isIxvavelFormat() ? FileFormat.IXVAVEL : isAudio() ? FileFormat.Audio : FileFormat.NONE;
    }

   
    @Override
    public boolean isFromActionPoint() {
        return false;
    }

   
    /**
     * The argument is discarded, so isFromActionPoint keeps returning false.
     */
    @Override
    public void setIsFromActionPoint(boolean isFromActionPoint) {
    }

   
    @Override
    public boolean isViewFromDetailPage() {
        return false;
    }

   
    @Override
    public ContentType getContentType() {
        // Unrecognized types, such as WriterBook, fall back to MAGAZINE, the same as an actual
        // magazine.
        return isMagazine() ? ContentType.MAGAZINE    :   isBook() ? ContentType.BOOK  : isNewspaper() ? ContentType.NEWSPAPER : isAudio() ? ContentType.AUDIO : ContentType.MAGAZINE;
    }

    @Override
    public int getKind() {
        return resolveKindCode();
    }

    /**
     * Maps Book to 1, Magazine to 0, Newspaper to 2 and Audio to 3. Any other type keeps the
     * initial 0, so a WriterBook item gets the same code as a magazine. getKind and
     * getMagazineIssueType both return this value.
     */
    private int resolveKindCode() {

        int kind = 0;

        if(getItemType().equalsIgnoreCase(TYPE_BOOK)) {
            kind = 1;

        } else if(getItemType().equalsIgnoreCase(TYPE_MAGAZINE)) {
            kind = 0;

        } else if(getItemType().equalsIgnoreCase(TYPE_NEWSPAPER)) {
            kind = 2;

        } else if(getItemType().equalsIgnoreCase(TYPE_AUDIO)) {
            kind = 3;
        }
        return kind;
    }

   
    /**
     * Returns displayName, not name, and may be null because no default is applied.
     */
    @Override
    public String getTitle() {
        return this.displayName;
    }

   
    @Override
    public boolean isDisney() {
        return false;
    }

   
    /**
     * The TextUtils check stops a null or empty defaultFormat from throwing, and the match ignores
     * case, so "EPUB" also counts as EPUB.
     */
    @Override
    public boolean isEpubFormat() {
        return !TextUtils.isEmpty(defaultFormat) && defaultFormat.equalsIgnoreCase("epub");
    }

   
    @Override
    public boolean isPDFFormat() {
        return !TextUtils.isEmpty(defaultFormat) && defaultFormat.equalsIgnoreCase("pdf") ;
    }

   
    @Override
    public boolean isIxvavelFormat() {
        return !TextUtils.isEmpty(defaultFormat) && defaultFormat.equalsIgnoreCase("ixvavel") ;
    }

    @Override
    public boolean isInvert() {
        return readDirection == 1;
    }

    /**
     * Always returns null, so callers cannot get a JSON form of this item.
     */
    @Override
    public JSONObject parseToJson() {
        return null;
    }

   
    /**
     * A missing issue date yields the current time rather than null; otherwise DateUtils parses
     * the ISO string.
     */
    @Override
    public Date getIssuePublishDate() {
        return this.issueDate == null ? new Date() : DateUtils.parseIsoToDate(issueDate);
    }

   
    /**
     * Uses the same fallback as the publish date, with purchaseDate serving as the date the item
     * was added to the library.
     */
    @Override
    public Date getIssueAddedToLibraryDate() {
        return this.purchaseDate == null ? new Date() : DateUtils.parseIsoToDate(purchaseDate);
    }

   
    @Override
    public String getMagazineName() {
        return this.displayName;
    }

   
    @Override
    public String getIssueCode() {
        return this.code;
    }

   
    @Override
    public String getMagazineCode() {
        return ""; // no magazine code used
    }

   
    /**
     * Books and audio show only displayName. Other types append " | " and issueDate, so a magazine
     * with displayName "Weekly" and no issue date shows "Weekly | null".
     */
    @Override
    public String getDisplayTitleReader() {
        return (isBook() || isAudio()) ? this.displayName : displayName + " | " + this.issueDate;
    }

   
    @Override
    public int getMagazineIssueType() {
        return resolveKindCode();
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getContentPath() {
        return contentPath;
    }

    /**
     * Same value as getItemId; toLibraryRecord sends it as the audiobook id.
     */
    public int getRecordId() {
        return this.itemId;
    }

    /**
     * Copies this item's metadata into a new UserLibraryInfo and wraps it, together with the
     * activity, in an AudioBookIssue. The display title comes from getDisplayTitleReader, so audio
     * items use displayName alone.
     */
    public AudioBookIssue createAudioPlayer(FragmentActivity activity) {

        UserLibraryInfo info = new UserLibraryInfo();
        info.setNarrator(this.getNarrator());
        info.setAuthor(this.getAuthor());
        info.setBookSeriesCode(this.getBookSeriesCode());
        info.setBookSeriesName(this.getBookSeriesName());
        info.setContentRevision(this.getContentRevision());
        info.setCoverUrl(this.getCoverUrl());
        info.setDisplayTitle(this.getDisplayTitleReader());
        info.setIssueCode(this.getIssueCode());
        info.setIssueDate(this.getIssueDate());
        info.setContentRevision(this.getContentRevision());
        info.setPurchaseDate(this.getPurchaseDate());
        info.setCurrentContentSize(this.getCurrentContentPercent());

        return new AudioBookIssue(activity, info);
    }

    /**
     * Builds a fresh record from this item: the record id becomes the audiobook id, purchaseDate
     * serves as the added date, and getTitle supplies the title, so the title is displayName.
     */
    public LibraryUserInfoRequest toLibraryRecord() {
        LibraryUserInfoRequest info = new LibraryUserInfoRequest();

        info.setAudiobookId(this.getRecordId());
        info.setIssueDate(this.getIssueDate());
        info.setAddedDate(this.getPurchaseDate());
        info.setRemove(this.isRemoved());
        info.setAuthor(this.getAuthor());
        info.setDuration(this.getDuration());
        info.setNarrator(this.getNarrator());
        info.setTitle(this.getTitle());
        info.setImageUrl(this.getCoverUrl());


        return info;
    }

    public boolean hasRequiredMetadata() {

        // Book items pass only with a non-null series code. Items whose type equals Magazine or
        // Newspaper exactly, case included, always pass, because getMagazineCode returns "" rather
        // than null. Every other type returns false, including audio and a lowercase "magazine".
        boolean flag = true;
        if(isBook()) {
            if(this.getBookSeriesCode() == null) return false;
        } else if(this.getItemType().equals(TYPE_MAGAZINE) || this.getItemType().equals(TYPE_NEWSPAPER)) {
            if(this.getMagazineCode() == null) return false;
        } else {
            return false;
        }


        return flag;
    }

    /**
     * True for books and audio items that name a series; the series code is not checked.
     */
    public boolean hasBookSeries() {
        return(isBook() || isAudio()) && getBookSeriesName() != null;
    }
}
