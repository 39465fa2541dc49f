/*
 * Jackson binds one library entry. Two fields are nested objects with their own classes, and both
 * of those classes are also Serializable, so a whole entry can be serialized. JSON booleans with
 * an "is" prefix bind to fields without the prefix, and their getters use the is form. Any key
 * missing from the reply leaves its default: 0, false or null.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One title of the user library list (library/all, book, magazine): codes, names, dates, format and
 * series data, removal and expiry state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetMagazineLibraryInfo implements Serializable {
    /**
     * The numeric id from the reply, separate from the string code and headCode.
     */
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("displayName")
    private String displayName;
    @JsonProperty("headCode")
    private String headCode;
    @JsonProperty("code")
    private String code;
    @JsonProperty("itemType")
    private String itemType;
    @JsonProperty("defaultFormat")
    private String defaultFormat;
    @JsonProperty("hash")
    private String hash;
    @JsonProperty("coverUrl")
    private String coverUrl;
    @JsonProperty("contentRevision")
    private int contentRevision;
    /**
     * JSON "isRemove" binds here, and isRemove reads it back.
     */
    @JsonProperty("isRemove")
    private boolean remove;
    @JsonProperty("purchaseDate")
    private String purchaseDate;
    @JsonProperty("issueDate")
    private String issueDate;
    @JsonProperty("author")
    private String author;
    @JsonProperty("narrator")
    private String narrator;
    /**
     * Read as an int as sent; a reply without it reads 0.
     */
    @JsonProperty("duration")
    private int duration;
    @JsonProperty("bookSeriesName")
    private String bookSeriesName;
    @JsonProperty("bookSeriesCode")
    private String bookSeriesCode;
    /**
     * Holds the title's order within its series; 0 when the reply has no such key.
     */
    @JsonProperty("bookSeriesOrder")
    private int bookSeriesOrder;
    @JsonProperty("readDirection")
    private int readDirection;
    /**
     * JSON "isMatureContent" binds here.
     */
    @JsonProperty("isMatureContent")
    private boolean matureContent;
    @JsonProperty("instructor")
    private String instructor;
    @JsonProperty("path")
    private String path;
    /**
     * JSON "isExpired" is a separate flag from expireInfo; the two are read independently.
     */
    @JsonProperty("isExpired")
    private boolean expired;
    /**
     * Null when the reply has no "expireInfo" object, so callers check for null before reading its
     * fields.
     */
    @JsonProperty("expireInfo")
    private GetMagazineLibraryExpiredInfo expireInfo;
    /**
     * Null when the reply has no "contentFormats" object; when it is present, any missing format
     * key reads as false.
     */
    @JsonProperty("contentFormats")
    private ContentFormats contentFormats;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHeadCode() {
        return headCode;
    }

    public String getCode() {
        return code;
    }

    public String getItemType() {
        return itemType;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public String getHash() {
        return hash;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getContentRevision() {
        return contentRevision;
    }

    public boolean isRemove() {
        return remove;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getNarrator() {
        return narrator;
    }

    public int getDuration() {
        return duration;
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

    public int getReadDirection() {
        return readDirection;
    }

    public boolean isMatureContent() {
        return matureContent;
    }

    public String getInstructor() {
        return instructor;
    }

    public String getPath() {
        return path;
    }

    public boolean isExpired() {
        return expired;
    }

    public GetMagazineLibraryExpiredInfo getExpireInfo() {
        return expireInfo;
    }

    public ContentFormats getContentFormats() {
        return contentFormats;
    }
}
