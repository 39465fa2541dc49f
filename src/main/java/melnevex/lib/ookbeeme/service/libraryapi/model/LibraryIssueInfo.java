/*
 * Represents one library entry as an ORMLite row keyed by code. It can be filled by Jackson
 * through the JsonProperty names or by the JSONObject constructor. Dates are kept both as the
 * service's raw text and as Date fields that the getters fill from that text. Each format-support
 * answer uses the stored boolean first and falls back to the nested contentFormats; setupFormat
 * copies the nested values into the booleans before saving. The kind value decides getContentType,
 * getIssueCode, getName, getDisplayTitleReader and getMagazineCode. toUsageStorageItem measures
 * the downloaded directories under getIssueCode to build storage-usage rows.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import android.content.Context;
import android.text.format.Formatter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.data.item.LibraryIssueItem;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageManager;

import org.json.JSONObject;

@DatabaseTable(tableName = "LibraryIssueInfo")
public class LibraryIssueInfo extends MagazineIssueInfoReaderCore implements Serializable, IssueInfo, FormatSource {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -8856180788456454175L;

    /**
     * Cache filled on the first call to getMagazineIssueInfo. It is neither a database column nor
     * a JSON property, so later edits to code, names or cover are not reflected in it.
     */
    private MagazineIssueInfo _magazineIssueInfo;

    @JsonProperty("audioId")
    @DatabaseField
    private int audioId;

    @JsonProperty("code")
    @DatabaseField(id = true)
    private String code;

    @JsonProperty("title")
    @DatabaseField
    private String title;

    @JsonProperty("smallTitle")
    @DatabaseField
    private String smallTitle;

    @JsonProperty("kind")
    @DatabaseField
    private int kind;

    @JsonProperty("magazineCode")
    @DatabaseField
    private String magazineCode;

    @JsonProperty("magazineName")
    @DatabaseField
    private String magazineName;

    @JsonProperty("permissionLevel")
    @DatabaseField
    private int permissionLevel;

    @JsonProperty("coverImageUrl")
    @DatabaseField
    private String coverImageUrl;

    @JsonProperty("isMatureContent")
    @DatabaseField
    private boolean isMatureContent;

    @JsonProperty("isRtl")
    @DatabaseField
    private boolean isRtl;

    @JsonProperty("author")
    @DatabaseField
    private String author;

    @JsonProperty("addedDate")
    @DatabaseField
    private String _txtAddDate;

    @JsonProperty("issueDate")
    @DatabaseField
    private String _txtIssueDate;

    /**
     * Parsed by getLastOpen with the dd/MM/yyyy HH:mm:ss pattern of _format, not as ISO like the
     * added and issue dates.
     */
    @JsonProperty("lastOpen")
    @DatabaseField
    private String _txtLastOpen;

    /**
     * Cached Date columns; getAddDate overwrites this one on every call, getIssueDate fills its
     * own only while null, and getLastOpen replaces its own whenever the text parses.
     */
    @DatabaseField
    private Date _dateAddDate;

    @DatabaseField
    private Date _dateIssueDate;

    @DatabaseField
    private Date _dateLastOpen;

    //Audio BookCase
    public final static String dummyTimeStamp = "2010-03-01T00:00:00Z";
    @DatabaseField
    private String downloadQueueTimeStamp = dummyTimeStamp;
    @DatabaseField
    private int downloadQueueProgress = 0;
    /**
     * Stored as the enum's int value; getDownloadQueueStatus maps it back.
     */
    @DatabaseField
    private int downloadQueueStatus = DownloadQueueStatus.None.getValue();
    @DatabaseField
    private String narrator = "";

    //ebook
    private boolean mIsSample;

    /**
     * Not a database column, so an object loaded from storage holds a freshly constructed instance
     * here and only the three boolean flags below survive.
     */
    @JsonProperty("contentFormats")
    private ContentFormats contentFormats = new ContentFormats();

    @JsonProperty("supportsPdf")
    @DatabaseField
    private boolean supportPdf = false;

    @JsonProperty("supportsEpub")
    @DatabaseField
    private boolean supportEpub = false;

    @JsonProperty("supportsIxvavel")
    @DatabaseField
    private boolean supportIxvavel = false;

    @JsonProperty("isDisney")
    @DatabaseField
    private boolean isDisney = false;

    @DatabaseField
    private boolean isShowInLibrary = true;

    /**
     * Stored as a FileFormat code and turned back by getActiveFormat; NONE until setActiveFormat
     * is called.
     */
    @DatabaseField
    private int activeFormat = FileFormat.NONE.getCode();

    /**
     * Keys for the JSONObject form. KEY_COVERIMAGEURI is "coverImageUri", unlike the
     * "coverImageUrl" name Jackson reads, so the two forms are not interchangeable for the cover.
     */
    public static final String KEY_KIND = "kind";
    public static final String KEY_PERMISSIONLEVEL = "permissionLevel";

    private static final String KEY_CODE = "code";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SMALLTITLE = "smallTitle";
    private static final String KEY_MAGAZINECODE = "magazineCode";
    private static final String KEY_MAGAZINENAME = "magazineName";
    private static final String KEY_COVERIMAGEURI = "coverImageUri";
    private static final String KEY_MATURE_CONTENT = "isMatureContent";
    private static final String KEY_IS_DISNEY = "isDisney";
    private static final String KEY_IS_RTL = "isRtl";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_CONTENTFORMAT = "contentFormats";

    /**
     * One formatter per instance, used only by getLastOpen; text looks like 01/03/2010 00:00:00.
     */
    private final SimpleDateFormat _format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * No-argument constructor that ORMLite and Jackson use to create instances before setting
     * fields.
     */
    public LibraryIssueInfo() {
    }

    /**
     * optString gives "" for a missing key, optInt 0 and optBoolean false, so absent values become
     * empty rather than null. Dates, audioId and format flags are not read. Any exception is
     * swallowed and leaves the remaining fields at their defaults.
     */
    public LibraryIssueInfo(JSONObject issueInfoObject) {
        try {
            code = issueInfoObject.optString(KEY_CODE);
            title = issueInfoObject.optString(KEY_TITLE);
            smallTitle = issueInfoObject.optString(KEY_SMALLTITLE);
            kind = issueInfoObject.optInt(KEY_KIND);
            magazineCode = issueInfoObject.optString(KEY_MAGAZINECODE);
            magazineName = issueInfoObject.optString(KEY_MAGAZINENAME);
            permissionLevel = issueInfoObject.optInt(KEY_PERMISSIONLEVEL);
            coverImageUrl = issueInfoObject.optString(KEY_COVERIMAGEURI);
            isMatureContent = issueInfoObject.optBoolean(KEY_MATURE_CONTENT);
            isRtl = issueInfoObject.optBoolean(KEY_IS_RTL);
            author = issueInfoObject.optString(KEY_AUTHOR);
            isDisney = issueInfoObject.optBoolean(KEY_IS_DISNEY);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same twelve keys the JSONObject constructor reads, so those fields survive a
     * round trip while dates, audioId, formats and queue state do not. org.json drops a key whose
     * value is null, so a null String field is left out.
     */
    public JSONObject parseToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_CODE, code);
            jsonObject.put(KEY_TITLE, title);
            jsonObject.put(KEY_SMALLTITLE, smallTitle);
            jsonObject.put(KEY_KIND, kind);
            jsonObject.put(KEY_MAGAZINECODE, magazineCode);
            jsonObject.put(KEY_MAGAZINENAME, magazineName);
            jsonObject.put(KEY_PERMISSIONLEVEL, permissionLevel);
            jsonObject.put(KEY_COVERIMAGEURI, coverImageUrl);
            jsonObject.put(KEY_MATURE_CONTENT, isMatureContent);
            jsonObject.put(KEY_IS_RTL, isRtl);
            jsonObject.put(KEY_AUTHOR, author);
            jsonObject.put(KEY_IS_DISNEY, isDisney());
        } catch (Exception e) {
        }
        return jsonObject;
    }

    @Override
    public boolean isDisney() {
        return isDisney;
    }

    public void setIsDisney(boolean isDisney) {
        this.isDisney = isDisney;
    }

    public boolean isRtl() {
        // Ignores the isRtl field and reads a stored flag keyed by getIssueCode, so audio entries
        // are looked up by their audioId text; isInvert reads the same flag.
        return AppPrefs.getRtlFlag(null, getIssueCode());
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isMatureContent() {
        return isMatureContent;
    }

    public void setMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }

    public boolean isShowInLibrary() {
        return isShowInLibrary;
    }

    public void setIsShowInLibrary(boolean isShowInLibrary) {
        this.isShowInLibrary = isShowInLibrary;
    }

    @Override
    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getAudioId() {
        return audioId;
    }

    @Override
    public int getMagazineIssueType() {
        // Same value as getKind.
        return kind;
    }

    @Override
    public boolean isSample() {
        return mIsSample;
    }

    public void setIsSample(boolean isSample) {
        mIsSample = isSample;
    }

    @Override
    public String getCoverUrl() {
        return coverImageUrl;
    }

    @Override
    public boolean isEpubFormat() {
        // A stored true wins; only when the stored flag is false is the nested value used. For
        // example, supportEpub false with contentFormats saying true returns true, but the nested
        // false can never turn off a stored true.
        return supportEpub ? supportEpub : contentFormats.isSupportsEpub();
    }

    @Override
    public boolean isPDFFormat() {
        return supportPdf ? supportPdf : contentFormats.isSupportsPdf();
    }

    @Override
    public boolean isIxvavelFormat() {
        return supportIxvavel ? supportIxvavel : contentFormats.isSupportsIxvavel();
    }

    @Override
    public boolean isInvert() {
        return AppPrefs.getRtlFlag(null, getIssueCode());
    }

    @Override
    public JSONObject parseToJson() {
        return parseToJSONObject();
    }

    @Override
    public Date getIssuePublishDate() {
        // Parses the text on every call without touching the _dateIssueDate cache that
        // getIssueDate uses.
        return DateUtils.parseIsoToDate(_txtIssueDate);
    }

    @Override
    public Date getIssueAddedToLibraryDate() {
        return DateUtils.parseIsoToDate(_txtAddDate);
    }

    public void setCoverImageURL(String coverImageURL) {
        // Null becomes "" so this setter never stores null, though the default constructor can
        // still leave coverImageUrl null.
        if (coverImageURL == null) {
            coverImageURL = "";
        }
        this.coverImageUrl = coverImageURL;
    }

    public String smallTitle() {
        return smallTitle;
    }

    public void setSmallTitle(String smallTitle) {
        this.smallTitle = smallTitle;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    @Override
    public String getMagazineCode() {
        // For kind 1 the author is returned in place of magazineCode; ListLibraryIssue groups
        // entries by this value.
        return (getMagazineIssueType() == 1) ? author : magazineCode;
    }

    @Override
    public String getDisplayTitleReader() {
        // Kind 1 shows the title alone; any other kind joins both, e.g. "Weekly" and "Issue 12"
        // give "Weekly | Issue 12", and a null smallTitle gives "Weekly | null".
        return (getKind() == 1) ? title : title + " | " + smallTitle;
    }

    public void setMagazineCode(String magazineCode) {
        this.magazineCode = magazineCode;
    }

    @Override
    public String getName() {
        return (getKind() == 1) ? title : smallTitle;
    }

    @Override
    public String getMagazineName() {
        return magazineName;
    }

    @Override
    public String getIssueCode() {
        // Audio entries are identified by audioId as text, e.g. 42 gives "42"; otherwise a null
        // code becomes "". Preference keys and content directories both use this value.
        if (ContentType.AUDIO.getIntValue() == kind) {
            return "" + audioId;
        }
        return code == null ? "" : code;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getIssueDateText() {
        return _txtIssueDate;
    }


    public String getAddDateText() {
        return _txtAddDate;
    }

    public void setLastOpen(Date lastOpen) {
        this._dateLastOpen = lastOpen;
    }

    public void setTextLastOpen(String lastOpen) {
        this._txtLastOpen = lastOpen;
    }

    public String getTextLastOpen() {
        return this._txtLastOpen;
    }

    public Date getIssueDate() {

        // Fills the cache only once: from the ISO text, or with the current time when there is no
        // text. After that, later changes to _txtIssueDate are not seen, and a Date loaded from
        // the database is returned as is.
        if (_dateIssueDate == null) {
            if (_txtIssueDate != null) {
                _dateIssueDate = DateUtils.parseIsoToDate(_txtIssueDate);
            } else {
                _dateIssueDate = new Date();
            }
        }

        return this._dateIssueDate;

    }

    public String getIssueDateWithoutParseISO() {
        return this._txtIssueDate;
    }

    public Date getLastOpen() {

        // Reparses on every call while text exists. On a ParseException the stack trace is printed
        // and the previous Date, from setLastOpen or the database, is returned; with no text that
        // stored Date is returned, possibly null.
        if (_txtLastOpen != null) {

            try {
                _dateLastOpen = _format.parse(_txtLastOpen);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return this._dateLastOpen;

    }

    public Date getAddDate() {
        // Recomputed on every call, unlike getIssueDate; with no text each call returns a new
        // current-time Date.
        if (_txtAddDate != null) {
            _dateAddDate = DateUtils.parseIsoToDate(_txtAddDate);
        } else {
            _dateAddDate = new Date();
        }

        return this._dateAddDate;
    }


    public int getPermisionLevel() {
        return this.permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public MagazineIssueInfo getMagazineIssueInfo() {

        // Built from code, not getIssueCode, so audio entries use whatever code holds rather than
        // audioId.
        if (_magazineIssueInfo == null) {
            _magazineIssueInfo = new MagazineIssueInfo(this.code);
            _magazineIssueInfo.setMagazineName(this.magazineName);
            _magazineIssueInfo.setHeadCode(this.magazineCode);
            _magazineIssueInfo.setIssueName(this.smallTitle);
            _magazineIssueInfo.setCoverUrl(this.coverImageUrl);

        }
        return _magazineIssueInfo;

    }

    //region Audio BookCase

    public DownloadQueueStatus getDownloadQueueStatus() {
        // Only Queue and Pause are recognised; any other stored int, including an unknown one,
        // reads back as None.
        return (downloadQueueStatus == DownloadQueueStatus.Queue.getValue()) ? DownloadQueueStatus.Queue :
                (downloadQueueStatus == DownloadQueueStatus.Pause.getValue()) ? DownloadQueueStatus.Pause : DownloadQueueStatus.None;
    }

    public void setDownloadQueueStatus(DownloadQueueStatus downloadQueueStatus) {
        // A null argument throws NullPointerException.
        this.downloadQueueStatus = downloadQueueStatus.getValue();
    }

    public int getDownloadQueueProgress() {
        return downloadQueueProgress;
    }

    public void setDownloadQueueProgress(int downloadQueueProgress) {
        this.downloadQueueProgress = downloadQueueProgress;
    }

    public String getDownloadQueueTimeStamp() {
        return downloadQueueTimeStamp;
    }

    public void setDownloadQueueTimeStamp(String downloadQueueTimeStamp) {
        this.downloadQueueTimeStamp = downloadQueueTimeStamp;
    }

    public void toFormatAudioBook() {
        try {
            // Copies audioId into code so getCode and getIssueCode agree; audioId 42 gives code
            // "42".
            setCode(audioId + "");
            setKind(ContentType.AUDIO.getIntValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts to user library information.
     *
     * @return the user library information
     */
    public UserLibraryInfo toUserLibraryInfo() {
        UserLibraryInfo userLibraryInfo = new UserLibraryInfo();
        userLibraryInfo.setIssueCode(getCode());
        userLibraryInfo.setAuthor(getAuthor());
        userLibraryInfo.setNarrator(getNarrator());
        userLibraryInfo.setDisplayTitle(getTitle());
        userLibraryInfo.setCoverUrl(getCoverUrl());
        userLibraryInfo.setIssueDate(getIssueDateWithoutParseISO());
        // The type is always "Audio" whatever kind holds, and permissionLevel is reused as the
        // sort index.
        userLibraryInfo.setIssueType("Audio");
        userLibraryInfo.setCurrentContentSize(getCurrentContentPercent());
        userLibraryInfo.setSortIndex(permissionLevel);
        return userLibraryInfo;
    }

    /**
     * Parses to MagazineInfo - Detail
     *
     * @return magazine info
     */
    public MagazineInfo toMagazineInfo() {
        int issueCode;
        try {
            // A null or non-numeric code throws inside parseInt and falls back to 0; "42" gives
            // 42, "abc" gives 0.
            issueCode = Integer.parseInt(getCode());
        } catch (Exception e) {
            issueCode = 0;
        }
        MagazineInfo magazineInfo = new MagazineInfo();
        magazineInfo.setAudioId(issueCode);
        magazineInfo.setTitle(getTitle());
        magazineInfo.setSubtitle(getAuthor());
        magazineInfo.setImageUrl(getCoverUrl());
        magazineInfo.setNarrator(getNarrator());
        return magazineInfo;
    }

    @Override
    public FileFormat getActiveFormat() {
        return FileFormat.fromCode(activeFormat);
    }

    public void setActiveFormat(FileFormat mActiveFormat) {
        activeFormat = mActiveFormat.getCode();
    }

    /**
     * Neither this flag nor isViewFromDetailPage is a database column, so both read false after
     * loading from storage.
     */
    private boolean isFromActionPoint;

    @Override
    public boolean isFromActionPoint() {
        return isFromActionPoint;
    }

    @Override
    public void setIsFromActionPoint(boolean mIsFromActionPoint) {
        this.isFromActionPoint = mIsFromActionPoint;
    }

    private boolean isViewFromDetailPage;

    @Override
    public boolean isViewFromDetailPage() {
        return isViewFromDetailPage;
    }

    public void setIsViewFromDetailPage(boolean mIsViewFromDetailPage) {
        this.isViewFromDetailPage = mIsViewFromDetailPage;
    }

    @Override
    public ContentType getContentType() {
        // Disney takes priority over kind; otherwise 0 magazine, 1 book, 2 newspaper, 3 audio, and
        // any other value is treated as a magazine.
        return isDisney() ? ContentType.DISNEYBOOK : (kind == 0) ? ContentType.MAGAZINE :
                (kind == 1) ? ContentType.BOOK :
                        (kind == 2) ? ContentType.NEWSPAPER :
                                (kind == 3) ? ContentType.AUDIO : ContentType.MAGAZINE;
    }

    public void setupFormat() {
        // Overwrites all three stored flags, false values included, so it belongs after Jackson
        // has filled contentFormats. On an object loaded from the database, the flags take the
        // default values of the freshly constructed contentFormats.
        this.supportPdf = contentFormats.isSupportsPdf();
        this.supportEpub = contentFormats.isSupportsEpub();
        this.supportIxvavel = contentFormats.isSupportsIxvavel();
    }

    public void setSupportPdf(boolean supportPdf) {
        this.supportPdf = supportPdf;
    }

    public void setSupportEpub(boolean supportEpub) {
        this.supportEpub = supportEpub;
    }

    public void setSupportIxvavel(boolean supportIxvavel) {
        this.supportIxvavel = supportIxvavel;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    /**
     * Returns one item per format whose directory has at least one entry and a non-zero size, in
     * the order epub, ixvavel, pdf, audio. Each size is added to allUsedStorage[0], which needs
     * length 1 or more and is not reset. Items marked "-" are not added to the list.
     */
    public List<LibraryIssueItem> toUsageStorageItem(Context context, long[] allUsedStorage) {
        List<LibraryIssueItem> libraryIssueItems = new ArrayList<>();
        // Each block repeats the same steps. listFiles returns null when the path is not a
        // readable directory. The directory size is computed twice. readPosition holds whole MiB
        // by integer division, so 5,500,000 bytes gives 5.
        if (supportEpub) {
            LibraryIssueItem libraryIssueItem = new LibraryIssueItem(this, FileFormat.Epub);
            File epubDirectory = ContentFiles.getEpubDirectory(getIssueCode());
            File[] files = epubDirectory.listFiles();
            if (files != null) {
                if (epubDirectory.exists() && files.length > 0 && StorageManager.getInstance().getDirectorySize(epubDirectory) > 0) {
                    long storageInByte = StorageManager.getInstance().getDirectorySize(epubDirectory);
                    allUsedStorage[0] += storageInByte;
                    Date date = new Date(epubDirectory.lastModified());
                    libraryIssueItem.setReadPosition(storageInByte / (1024 * 1024));
                    libraryIssueItem.setStorageName(Formatter.formatFileSize(context, storageInByte));
                    libraryIssueItem.setSortDate(date);
                    libraryIssueItem.setDownloadPath(epubDirectory.getPath());
                    libraryIssueItems.add(libraryIssueItem);
                } else {
                    libraryIssueItem.setStorageName("-");
                }
            } else {
                libraryIssueItem.setStorageName("-");
            }
        }
        if (supportIxvavel) {
            LibraryIssueItem libraryIssueItem = new LibraryIssueItem(this, FileFormat.IXVAVEL);
            File ixvavelDirectory = ContentFiles.getIxvavelDirectory(getIssueCode());
            File[] files = ixvavelDirectory.listFiles();
            if (files != null) {
                if (ixvavelDirectory.exists() && files.length > 0 && StorageManager.getInstance().getDirectorySize(ixvavelDirectory) > 0) {
                    long storageInByte = StorageManager.getInstance().getDirectorySize(ixvavelDirectory);
                    allUsedStorage[0] += storageInByte;
                    Date date = new Date(ixvavelDirectory.lastModified());
                    libraryIssueItem.setReadPosition(storageInByte / (1024 * 1024));
                    libraryIssueItem.setStorageName(Formatter.formatFileSize(context, storageInByte));
                    libraryIssueItem.setSortDate(date);
                    libraryIssueItem.setDownloadPath(ixvavelDirectory.getPath());
                    libraryIssueItems.add(libraryIssueItem);
                } else {
                    libraryIssueItem.setStorageName("-");
                }
            } else {
                libraryIssueItem.setStorageName("-");
            }
        }
        if (supportPdf) {
            LibraryIssueItem libraryIssueItem = new LibraryIssueItem(this, FileFormat.PDF);
            File pdfDirectory = ContentFiles.getPdfDirectory(getIssueCode());
            File[] files = pdfDirectory.listFiles();
            if (files != null) {
                if (pdfDirectory.exists() && files.length > 0 && StorageManager.getInstance().getDirectorySize(pdfDirectory) > 0) {
                    long storageInByte = StorageManager.getInstance().getDirectorySize(pdfDirectory);
                    allUsedStorage[0] += storageInByte;
                    Date date = new Date(pdfDirectory.lastModified());
                    libraryIssueItem.setReadPosition(storageInByte / (1024 * 1024));
                    libraryIssueItem.setStorageName(Formatter.formatFileSize(context, storageInByte));
                    libraryIssueItem.setSortDate(date);
                    libraryIssueItem.setDownloadPath(pdfDirectory.getPath());
                    libraryIssueItems.add(libraryIssueItem);
                } else {
                    libraryIssueItem.setStorageName("-");
                }
            } else {
                libraryIssueItem.setStorageName("-");
            }
        }

        // Chosen by content type rather than a support flag, so a Disney entry never reaches this
        // block even when its kind is audio.
        if (getContentType() == ContentType.AUDIO) {
            LibraryIssueItem libraryIssueItem = new LibraryIssueItem(this, FileFormat.Audio);
            File audioDirectory = ContentFiles.getAudioDirectory(getIssueCode());
            File[] files = audioDirectory.listFiles();
            if (files != null) {
                if (audioDirectory.exists() && files.length > 0 && StorageManager.getInstance().getDirectorySize(audioDirectory) > 0) {
                    long storageInByte = StorageManager.getInstance().getDirectorySize(audioDirectory);
                    allUsedStorage[0] += storageInByte;
                    Date date = new Date(audioDirectory.lastModified());
                    libraryIssueItem.setReadPosition(storageInByte / (1024 * 1024));
                    libraryIssueItem.setStorageName(Formatter.formatFileSize(context, storageInByte));
                    libraryIssueItem.setSortDate(date);
                    libraryIssueItem.setDownloadPath(audioDirectory.getPath());
                    libraryIssueItems.add(libraryIssueItem);
                } else {
                    libraryIssueItem.setStorageName("-");
                }
            } else {
                libraryIssueItem.setStorageName("-");
            }

        }

        return libraryIssueItems;
    }

    public List<LibraryIssueItem> toUsageStorageItem(Context context) {
        // Single-slot accumulator whose total is discarded; only the list is returned.
        long[] allUsedStorage = {0};
        return toUsageStorageItem(context, allUsedStorage);
    }

}
