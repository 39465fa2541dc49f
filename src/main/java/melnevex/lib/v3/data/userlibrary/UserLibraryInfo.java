/*
 * Holds one title of the user's library as an ORMLite row keyed by issueCode, built from a
 * LibraryItem, a MagazineIssueInfo or a GetMagazineLibraryInfo, and saved or deleted through the
 * database manager for a given email. The string item type drives most behaviour: the is* checks,
 * the numeric magazineIssueType, the content type and the display code all derive from
 * getIssueType(), which falls back to the book type when unset. The three format support flags
 * decide which formats parseToJson advertises, which directories getDownloadFiles scans and
 * whether resetActiveFormat clears the chosen format. Fields without @DatabaseField (sortIndex,
 * the header title and the two view flags) live only in memory and are lost on reload.
 */
package melnevex.lib.v3.data.userlibrary;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import k.library.LibraryItem;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryExpiredInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.data.item.MagazineIssueItem;
import melnevex.lib.v3.storage.StorageManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comparable ordering uses issueCode alone with plain String comparison, so sorting gives
 * lexicographic code order, e.g. "10" sorts before "9".
 */
@DatabaseTable(tableName = "UserLibraryInfo")
public class UserLibraryInfo extends MagazineIssueInfoReaderCore implements Serializable, Comparable, IssueInfo, FormatSource {
	/**
	 * Values of issueType. The is* checks compare them ignoring case, so a row stored as "book"
	 * still counts as a book; isConfigured is the exception and matches the magazine and newspaper
	 * names exactly.
	 */
	public static final String BOOK_TYPE = "Book";
	public static final String MAGAZINE_TYPE = "Magazine";
	public static final String NEWSPAPER_TYPE = "Newspaper";
	public static final String WRITER_BOOK_TYPE = "WriterBook";
	public static final String AUDIO_TYPE = "Audio";

	public static final String DISNEY_TYPE = "Disney";
	public static final String NOVEL_TYPE = "Novel";
	public static final String SKILLLANE_TYPE = "Skilllane";

	/**
	 * Values for formatName. The sync constructors copy the service's default format, and epubFlag
	 * is set only on an exact, case-sensitive match with the epub name.
	 */
	public static final String EPUB_FORMAT = "epub";
	public static final String IXVAVEL_FORMAT = "ixvavel";
	public static final String PDF_FORMAT = "pdf";

	/**
	 * Empty fallbacks: getInstructor returns the first when instructor is null, hasDescription
	 * compares against the second, and getDisplayCode returns the third for unconfigured items.
	 */
	public static final String EMPTY_INSTRUCTOR = "";
	public static final String EMPTY_DESCRIPTION = "";
	public static final String EMPTY_DISPLAY_CODE = "";

	public static final String TK_HEADER_BOOK = "TYPE_TK_HEADER_BOOK";
	public static final String TK_HEADER_MAGAZINE = "TYPE_TK_HEADER_MAGAZINE";
	public static final String TK_HEADER_AUDIOBOOKS = "TYPE_TK_HEADER_AUDIOBOOKS";

	/**
	 * Not a column, so it starts at 0 on every object loaded from the database.
	 */
	private int sortIndex;


	@Override
	public int compareTo(@NonNull Object o) {
		// Throws ClassCastException when o is not a UserLibraryInfo.
		return compareIssue((UserLibraryInfo) o);
	}

	@DatabaseField
	private String name;

	@DatabaseField
	private String magazineName;

	/**
	 * Primary key. save uses createOrUpdate, so two objects with the same issueCode share one row
	 * and the later save overwrites the earlier one.
	 */
	@DatabaseField(id = true)
	private String issueCode;
	@DatabaseField
	private String purchaseDate;
	@DatabaseField
	private String coverUrl;
	@DatabaseField(columnName = "isSupportEpub")
	private boolean supportsEpub;
	@DatabaseField(columnName = "isSupportIxvavel")
	private boolean supportsIxvavel;
	@DatabaseField(columnName = "isSupportPdf")
	private boolean supportsPdf;
	@DatabaseField(columnName = "isSample")
	private boolean sample = false;
	@DatabaseField
	private boolean epubFlag = false;
	/**
	 * The constructors also write 2 for newspapers, 3 for audio and other small codes for further
	 * types; getKind returns this same number.
	 */
	@DatabaseField
	private int magazineIssueType; // 0 if it is magazine, 1 if it is book
	/**
	 * isInvert treats only 1 as reversed order; any other value reads normally.
	 */
	@DatabaseField
	private int readDirection = 0;
	@DatabaseField
	private boolean pinned = false;
	@DatabaseField
	private String filePath = "";
	@DatabaseField(columnName = "isRemove")
	private boolean removed = false;
	/**
	 * -404 marks a value not yet known; getTrackNumber tests itemId against the same marker.
	 */
	@DatabaseField
	private int lastReadPage = -404;
	@DatabaseField
	private int contentRevision = -404;
	@DatabaseField
	private String issueDate = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String subtitle = "";
	@DatabaseField(columnName = "downloadQueueProgress")
	private int progress = 0;
	/**
	 * Stored as the raw int. getDownloadStatus recognises only the Queue and Pause values, so any
	 * other stored number reads back as None.
	 */
	@DatabaseField(columnName = "downloadQueueStatus")
	private int downloadStatus = DownloadQueueStatus.None.getValue();

	@DatabaseField
	private String placeholder;
	@DatabaseField
	private boolean completeInfo;
	/**
	 * A null value reads as the book type through getIssueType; setHeaderTitle overwrites it with
	 * "header", which matches none of the type constants.
	 */
	@DatabaseField(columnName = "itemType")
	private String issueType;
	@DatabaseField
	private String displayTitle;
	@DatabaseField
	private String magazineCode;
	@DatabaseField
	private String bookSeriesCode;
	@DatabaseField
	private String bookSeriesName;
	@DatabaseField
	private String hash;
	@DatabaseField
	private String author;
	@DatabaseField
	private String narrator;
	@DatabaseField
	private int duration;
	@DatabaseField
	private int bookSeriesOrder;
	@DatabaseField(columnName = "isMatureContent")
	private boolean matureContent;
	/**
	 * Left at -404 by the MagazineIssueInfo constructor; the other two constructors copy the
	 * server id.
	 */
	@DatabaseField(columnName = "idFromServer")
	private int itemId = -404;
	@DatabaseField
	private String thumbnailUrl;
	@DatabaseField
	private String cacheKey = "";
	/**
	 * Both sync constructors overwrite this with the service's default format; the
	 * MagazineIssueInfo constructor sets it from the first supported format.
	 */
	@DatabaseField(columnName = "defaultFormat")
	private String formatName = "pdf";
	@DatabaseField(columnName = "isReadNow")
	private boolean readNow;
	/**
	 * Kept as the FileFormat code and turned back into an enum by getActiveFormat; starts at NONE.
	 */
	@DatabaseField(columnName = "activeFormat")
	private int activeFormatCode = FileFormat.NONE.getCode();
	@DatabaseField
	private String contentPath = "";
	@DatabaseField
	private String instructor;
	@DatabaseField
	private String path;
	/**
	 * Countdown parts copied from the expire info; getExpireMessage shows only the largest nonzero
	 * unit among days, hours and minutes.
	 */
	@DatabaseField(columnName = "daysToExpired")
	private int expireDays;
	@DatabaseField(columnName = "millisecondsToExpired")
	private int expireMilliseconds;
	@DatabaseField(columnName = "secondsToExpired")
	private int expireSeconds;
	@DatabaseField(columnName = "minutesToExpired")
	private int expireMinutes;
	@DatabaseField(columnName = "hoursToExpired")
	private int expireHours;
	@DatabaseField
	private String expireDate = "";
	@DatabaseField
	private boolean expired;
	@DatabaseField
	private int fileSize;
	@DatabaseField
	private int lastUpdated;
	/** When the user last opened the title; the fixed date means never (see getReadedUserLibraryInfos). */
	@DatabaseField
	private String recentReadDate = "2010-03-01T00:00:00Z";
	/** The row changed here and the library service has not been told yet. */
	@DatabaseField
	private boolean mustUpdateToServer;
	@DatabaseField
	private String timeStamp;
	/** Orders the titles waiting in the download queue (saveListCacheDownloadQueue). */
	@DatabaseField
	private String downloadQueueTimeStamp = "2010-03-01T00:00:00Z";
	/**
	 * Screen state, not columns: these three fields reset after a reload from the database.
	 */
	private boolean fromActionPoint;
	private boolean viewFromDetailPage;
	private String headerTitle = null;

	public void setSortIndex(int sortIndex){
		this.sortIndex = sortIndex;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public DownloadQueueStatus getDownloadStatus() {
		if (downloadStatus == DownloadQueueStatus.Queue.getValue())
			return DownloadQueueStatus.Queue;
		if (downloadStatus == DownloadQueueStatus.Pause.getValue())
			return DownloadQueueStatus.Pause;
		// Every stored value other than Queue or Pause, including a paused or queued value that
		// was never set, comes back as None.
		return DownloadQueueStatus.None;
	}

	public void setDownloadStatus(DownloadQueueStatus status) {
		this.downloadStatus = status.getValue();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subTitle) {
		subtitle = subTitle;
	}

	public void setIssueType(String type) {
		issueType = type;
	}

	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}

	public void setDisplayTitle(String value) {
		this.displayTitle = value;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMagazineName() {
		return magazineName;
	}

	public void setMagazineName(String magazineName) {
		this.magazineName = magazineName;
	}

	@Override
	public String getIssueCode() {
		return issueCode;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
	}

	@Override
	public String getMagazineCode() {
		// Falls back to displayTitle when no head code is stored, so isConfigured treats a
		// magazine as unconfigured only when both are null.
		return magazineCode == null ? displayTitle : magazineCode;
	}

	@Override
	public String getDisplayTitleReader() {
		// getTitle returns magazineName, so with no display title the reader shows the magazine
		// name.
		return displayTitle != null ? displayTitle : getTitle();
	}

	@Override
	public int getMagazineIssueType() {
		return magazineIssueType;
	}

	@Override
	public boolean isSample() {
		return sample;
	}

	public void setSample(boolean value) {
		sample = value;
	}

	@Override
	public boolean isEpubFormat() {
		return supportsEpub;
	}

	@Override
	public boolean isPDFFormat() {
		return supportsPdf;
	}

	@Override
	public boolean isIxvavelFormat() {
		return supportsIxvavel;
	}

	@Override
	public boolean isInvert() {
		return readDirection == 1;
	}

	/**
	 * Builds the JSON form of this row; any put error is printed and the partly filled object is
	 * still returned. Cover path, page count and the single-cover flag are fixed placeholders, not
	 * read from the row.
	 */
	@Override
	public JSONObject parseToJson() {
		final JSONObject json = new JSONObject();

		try {
			json.put("", this.cacheKey);
			json.put("isReadNow", this.readNow);

			json.put("Code", this.issueCode);
			json.put("MagazineName", this.magazineName);
			json.put("MagazineType", this.magazineIssueType);
			json.put("IssueName", this.name);
			json.put("HeadCode", this.magazineCode);

			json.put("CoverUrl", this.coverUrl);
			json.put("CoverPath", "");
			json.put("Author", this.author);
			json.put("PageCount", 0);
			json.put("Revision", this.contentRevision);


			// Only epub-capable titles get a SupportedMediaFormats array, holding the single code
			// "3"; PDF and the third format are never listed, and without epub support the key is
			// absent.
			if (isEpubFormat()) {
				final JSONArray mediaFormats = new JSONArray();
				mediaFormats.put("3");
				json.put("SupportedMediaFormats", mediaFormats);
			}

			json.put("Hash", this.hash);
			json.put("IsSample", this.sample);
			json.put("HasSingleCoverPage", "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public Date getIssuePublishDate() {
		// Both dates are kept as ISO strings and parsed on each call.
		return DateUtils.parseIsoToDate(issueDate);
	}

	@Override
	public Date getIssueAddedToLibraryDate() {
		return DateUtils.parseIsoToDate(purchaseDate);
	}

	@Override
	public String getCoverUrl() {
		return coverUrl;
	}

	public String getDefaultLabel() {
		return "";
	}

	public void onReset() {

	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	/** The date the issue entered the library, as "dd/MM/yyyy HH:mm:ss" (the date sort reads it). */
	public String getDateString() {
		return purchaseDate == null ? null : AppUtils.formatStoredDate(purchaseDate, "dd/MM/yyyy HH:mm:ss");
	}

	public boolean isRemoved() {
		return removed;
	}

	public int getContentRevision() {
		return contentRevision;
	}

	public boolean isCompleteInfo() {
		return completeInfo;
	}

	public void setCompleteInfo(boolean value) {
		completeInfo = value;
	}

	public String getIssueType() {
		// A row with no type therefore counts as a book in isBook, isConfigured and
		// getContentType.
		if (issueType == null) {
			return BOOK_TYPE;
		} else {
			return issueType;
		}
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public UserLibraryInfo() {
	}

	/**
	 * Builds a row from a library sync item. The three support flags are not set, so for an object
	 * built this way they stay false and getDownloadFiles and parseToJson see no formats.
	 */
	public UserLibraryInfo(LibraryItem item) {
		// Starts as the book code 1 and changes only for a non-book type that matches one of the
		// checks below; any other type keeps 1.
		int type = 1;
		name = item.getName();
		magazineName = item.getDisplayName();
		issueCode = item.getCode();
		removed = item.isRemoved();
		purchaseDate = item.getPurchaseDate();
		issueDate = item.getIssueDate();
		contentRevision = item.getContentRevision();
		coverUrl = item.getCoverUrl();
		placeholder = "";
		completeInfo = false;
		// issueType must be set before the type checks further down, because every is* method
		// reads it through getIssueType.
		issueType = item.getItemType();
		hash = item.getHash();
		bookSeriesName = item.getBookSeriesName();
		bookSeriesCode = item.getBookSeriesCode();
		author = item.getAuthor();
		readDirection = item.getReadDirection();
		narrator = item.getNarrator();
		duration = item.getDuration();
		bookSeriesCode = item.getBookSeriesCode();
		bookSeriesName = item.getBookSeriesName();
		bookSeriesOrder = item.getBookSeriesOrder();
		matureContent = item.isMatureContent();
		thumbnailUrl = item.getThumbnailUrl();
		cacheKey = item.getCacheKey();
		contentPath = item.getContentPath();
		readNow = item.isReadNow();
		formatName = item.getDefaultFormat();
		// Without a head code the display name doubles as the magazine code.
		if (item.getHeadCode() != null) {
			magazineCode = item.getHeadCode();
		} else {
			magazineCode = item.getDisplayName();
		}
		if (!isBook()) {
			if (isMagazine()) {
				type = 0;
			} else if (isNewspaper()) {
				type = 2;
			} else if (isAudio()) {
				type = 3;
			} else if (isSkilllane()) {
				type = 8;
			}
		}
		magazineIssueType = type;
		// Magazines (0) and newspapers (2) show "display name | issue name", e.g. "Weekly" and
		// "No. 12" give "Weekly | No. 12"; every other type shows only the display name.
		displayTitle = getMagazineIssueType() != 0 && getMagazineIssueType() != 2 ? item.getDisplayName()
				: item.getDisplayName() + " | " + item.getName();
		itemId = item.getItemId();
		sample = false;
		epubFlag = TextUtils.equals(item.getDefaultFormat(), EPUB_FORMAT);
	}

	/**
	 * Builds a row from an issue open in the reader. The first supported format in the order epub,
	 * ixvavel, PDF wins and only that support flag is set, so hasMultipleFormats is false for such
	 * a row; with none supported, formatName still says pdf but the active format is NONE.
	 */
	public UserLibraryInfo(MagazineIssueInfo info, boolean isSample) {
		name = info.getName();
		magazineName = info.getMagazineName();
		issueCode = info.getIssueCode();
		author = info.getAuthor();
		magazineCode = info.getHeadCode();
		displayTitle = info.getDisplayTitleReader();
		sample = isSample;
		if (info.isEpubFormat()) {
			formatName = EPUB_FORMAT;
			setActiveFormat(FileFormat.Epub);
			supportsEpub = true;
		} else if (info.isIxvavelFormat()) {
			formatName = IXVAVEL_FORMAT;
			setActiveFormat(FileFormat.IXVAVEL);
			supportsIxvavel = true;
		} else if (info.isPDFFormat()) {
			formatName = PDF_FORMAT;
			setActiveFormat(FileFormat.PDF);
			supportsPdf = true;
		} else {
			formatName = PDF_FORMAT;
			setActiveFormat(FileFormat.NONE);
		}
		epubFlag = info.isEpubFormat();
		removed = info.isRemove();
		// Both dates are set to the current time rather than copied from info.
		purchaseDate = DateUtils.getCurrentIsoDate();
		issueDate = DateUtils.getCurrentIsoDate();
		contentRevision = info.getContentRevision();
		coverUrl = info.getCoverUrl();
		placeholder = "";
		completeInfo = info.isCompleteInfo();
		// A sample always becomes a book. Otherwise 1 maps to book, 0 to magazine and any other
		// value to newspaper, e.g. 3 gives the newspaper type while magazineIssueType keeps 3.
		if (isSample) {
			issueType = BOOK_TYPE;
			magazineIssueType = 1;
		} else {
			issueType = info.getMagazineIssueType() == 1 ? BOOK_TYPE
					: (info.getMagazineIssueType() == 0 ? MAGAZINE_TYPE : NEWSPAPER_TYPE);
			magazineIssueType = info.getMagazineIssueType();
		}
		readDirection = info.getReadDirection();
		matureContent = false;
	}

	/**
	 * Builds a row from a library service response, including format support, expiry and server
	 * id.
	 */
	public UserLibraryInfo(GetMagazineLibraryInfo info) {
		name = info.getName();
		magazineName = info.getDisplayName();
		issueCode = info.getCode();
		removed = info.isRemove();
		purchaseDate = info.getPurchaseDate();
		issueDate = info.getIssueDate();
		contentRevision = info.getContentRevision();
		coverUrl = info.getCoverUrl();
		issueType = info.getItemType();
		hash = info.getHash();
		bookSeriesName = info.getBookSeriesName();
		bookSeriesCode = info.getBookSeriesCode();
		author = info.getAuthor();
		readDirection = info.getReadDirection();
		narrator = info.getNarrator();
		duration = info.getDuration();
		bookSeriesCode = info.getBookSeriesCode();
		bookSeriesName = info.getBookSeriesName();
		bookSeriesOrder = info.getBookSeriesOrder();
		matureContent = info.isMatureContent();
		instructor = info.getInstructor();
		path = info.getPath();
		expired = info.isExpired();
		// Without expire info, expireDate stays empty and the counters stay 0, so isAboutToExpire
		// returns false.
		if (info.getExpireInfo() != null) {
			GetMagazineLibraryExpiredInfo expireInfo = info.getExpireInfo();
			expireDate = expireInfo.getExpireDate();
			expireDays = expireInfo.getDays();
			expireHours = expireInfo.getHours();
			expireMinutes = expireInfo.getMinutes();
			expireSeconds = expireInfo.getSeconds();
			expireMilliseconds = expireInfo.getMilliseconds();
		}
		// Missing format data means no format is supported, which leaves getDownloadFiles with
		// nothing but the audio check.
		if (info.getContentFormats() == null) {
			supportsEpub = false;
			supportsIxvavel = false;
			supportsPdf = false;
		} else {
			supportsEpub = info.getContentFormats().isSupportsEpub();
			supportsIxvavel = info.getContentFormats().isSupportsIxvavel();
			supportsPdf = info.getContentFormats().isSupportsPdf();
		}
		itemId = info.getId();
		if (info.getHeadCode() != null) {
			magazineCode = info.getHeadCode();
		} else {
			magazineCode = info.getDisplayName();
		}
		formatName = info.getDefaultFormat();
		epubFlag = TextUtils.equals(info.getDefaultFormat(), EPUB_FORMAT);
		// Uses the type checks, which read issueType set above, so this must follow that
		// assignment.
		displayTitle = !isMagazine() && !isNewspaper() ? info.getDisplayName()
				: info.getDisplayName() + " | " + info.getName();
		// Maps book 1, magazine 0, newspaper 2, audio 3 and two further named types 5 and 8;
		// anything else, writer books and novels included, falls back to 1. The LibraryItem
		// constructor has no 5 case, so the same type from that source keeps 1.
		magazineIssueType = isBook() ? 1 : (isMagazine() ? 0 : (isNewspaper() ? 2 : (isAudio() ? 3
				: (isDisney() ? 5 : (isSkilllane() ? 8 : 1)))));
		sample = false;
		placeholder = "";
		completeInfo = false;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public int getLastReadPage() {
		return lastReadPage;
	}

	public void setLastReadPage(int lastReadPage) {
		this.lastReadPage = lastReadPage;
	}

	public void setContentRevision(int contentRevision) {
		this.contentRevision = contentRevision;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getDescription() {
		// Replaces null in the field itself, so hasDescription can compare without a null check.
		if (description == null) {
			description = "";
		}
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getReadDirection() {
		return readDirection;
	}

	public void setReadDirection(int value) {
		readDirection = value;
	}

	public String getBookSeriesCode() {
		return bookSeriesCode;
	}

	public void setBookSeriesCode(String bookSeriesCode) {
		this.bookSeriesCode = bookSeriesCode;
	}

	@Override
	public String getAuthor() {
		return author == null ? "" : author;
	}

	@Override
	public int getKind() {
		return this.magazineIssueType;
	}

	@Override
	public String getTitle() {
		return magazineName;
	}

	@Override
	public boolean isDisney() {
		return getIssueType().equalsIgnoreCase(DISNEY_TYPE);
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBookSeriesName() {
		return bookSeriesName == null ? "" : bookSeriesName;
	}

	public void setBookSeriesName(String value) {
		bookSeriesName = value;
	}

	/**
	 * Inserts or updates this row by issueCode in the table for the account given by email;
	 * returns false when the DAO throws, with the exception only printed.
	 */
	public boolean save(Context context, String email) {
		final OrmUserLibraryDatabaseManager database = OrmUserLibraryDatabaseManager.getInstance(context, email);

		boolean result = false;

		try {
			final Dao.CreateOrUpdateStatus status = database.getHelper().getUserLibraryInfoDao().createOrUpdate(this);
			result = status.isCreated() || status.isUpdated();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public String getFormatName() {
		return formatName;
	}

	/**
	 * Deletes by this row's id; true only when exactly one row was removed, so deleting an absent
	 * row or a failing call returns false.
	 */
	public boolean delete2(Context context, String email) {
		final OrmUserLibraryDatabaseManager database = OrmUserLibraryDatabaseManager.getInstance(context, email);

		int result = 0;

		try {
			result = database.getHelper().getUserLibraryInfoDao().delete(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result == 1;
	}

	public int getBookSeriesOrder() {
		return bookSeriesOrder;
	}

	public String getNarrator() {
		return narrator == null ? "" : narrator;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isBook() {
		return getIssueType().equalsIgnoreCase(BOOK_TYPE);
	}

	public boolean isMagazine() {
		return getIssueType().equalsIgnoreCase(MAGAZINE_TYPE);
	}

	public boolean isNewspaper() {
		return getIssueType().equalsIgnoreCase(NEWSPAPER_TYPE);
	}

	public boolean isAudio() {
		return getIssueType().equalsIgnoreCase(AUDIO_TYPE);
	}

	public boolean isWriterBook() {
		return getIssueType().equalsIgnoreCase(WRITER_BOOK_TYPE);

	}

	public boolean isNovel() {
		return getIssueType().equalsIgnoreCase(NOVEL_TYPE);
	}
	public boolean isSkilllane() {
		return getIssueType().equalsIgnoreCase(SKILLLANE_TYPE);
	}

	public boolean hasDescription() {
		// True for any non-empty description.
		return !getDescription().equalsIgnoreCase(EMPTY_DESCRIPTION);
	}

	public boolean hasBookSeries() {
		// getBookSeriesName turns null into an empty string, so the result is decided by the item
		// type alone.
		return (isBook() || isAudio() || isWriterBook()) && getBookSeriesName() != null;
	}

	public String getDisplayCode() {
		// Returns the raw fields, not their getters: a book gives bookSeriesName and a magazine or
		// newspaper gives the magazineCode field, which can be null when isConfigured passed
		// through the displayTitle fallback.
		return isConfigured() ? (hasBookSeries() ? bookSeriesName : magazineCode) : EMPTY_DISPLAY_CODE;
	}

	/**
	 * Books need a series code; magazines and newspapers need a head code or display title; every
	 * other type, audio included, is unconfigured and gets an empty display code.
	 */
	public boolean isConfigured() {
		boolean result = true;

		if (isBook()) {
			if (getBookSeriesCode() == null) {
				result = false;
			}
		} else if (getIssueType().equals(MAGAZINE_TYPE) || getIssueType().equals(NEWSPAPER_TYPE)) {
			if (getMagazineCode() == null) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	public int compareIssue(@NonNull UserLibraryInfo userLibraryInfo) {
		// Throws NullPointerException when either issueCode is null.
		return this.issueCode.compareTo(userLibraryInfo.getIssueCode());
	}

	public boolean isMatureContent() {
		return matureContent;
	}

	public int getTrackNumber() {
		// For audio, returns the server id, or parses issueCode when the id is still -404, e.g.
		// code "17" gives 17; a non-numeric code throws NumberFormatException. Non-audio items
		// return -404.
		return getIssueType().equalsIgnoreCase(AUDIO_TYPE) ? (getItemId() == -404 ? Integer.parseInt(issueCode)
				: getItemId()) : -404;
	}

	public LibraryUserInfoRequest getAudioInfo() {
		// Null for every non-audio item.
		return !isAudio() ? null : new LibraryUserInfoRequest(this);
	}

	@Override
	public void setIsFromActionPoint(boolean value){
		AppLog.Logger.log("" , "setIsFromActionpoint " + value);
		this.fromActionPoint = value;
	}

	@Override
	public boolean isFromActionPoint() {
		AppLog.Logger.log("" , "" + this.fromActionPoint);
		return this.fromActionPoint;
	}

	@Override
	public boolean isViewFromDetailPage() {
		return viewFromDetailPage;
	}
	public void setViewFromDetailPage(boolean viewFromDetailPage) {
		this.viewFromDetailPage = viewFromDetailPage;
	}

	@Override
	public ContentType getContentType() {
		// Checks in order magazine, book or novel, newspaper, audio and two further types; a
		// writer book, a header row or any unrecognised type falls through to MAGAZINE.
		return isMagazine() ? ContentType.MAGAZINE : (isBook() || isNovel() ? ContentType.BOOK : (isNewspaper() ? ContentType.NEWSPAPER :
				(isAudio() ? ContentType.AUDIO : (isSkilllane() ? ContentType.SKILLLANE : (isDisney() ? ContentType.DISNEYBOOK : ContentType.MAGAZINE)))));
	}

	public int getItemId() {
		return itemId;
	}

	public void setHeaderTitle(String headerTitle) {
		// Turns the object into a list header: "header" matches no type, so every is* check is
		// false, isConfigured is false and getContentType returns MAGAZINE.
		issueType = "header";
		this.headerTitle = headerTitle;
	}
	public String getHeaderTitle() {
		return this.headerTitle;
	}

	public  String getThumbnailUrl(){
		return this.thumbnailUrl ;
	}
	public void setThumbnailUrl(String thumbnailUrl){
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getContentPath() {
		return contentPath;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public boolean isReadNow() {
		return this.readNow;
	}

	public List<MagazineIssueItem> getDownloadFiles(Context context) {
		// one slot to accumulate the total size of the downloaded files
		return getDownloadFiles(context, new long[1]);
	}

	/**
	 * Checks each supported format, and audio, for a downloaded directory under this issue code. A
	 * directory counts only when it exists, has entries and a nonzero size; its size is then added
	 * into fileSize[0], which must have at least one slot and is not reset here. Items whose
	 * directory fails the test get "-" as storage name but are left out of the list.
	 */
	public List<MagazineIssueItem> getDownloadFiles(Context context, long[] fileSize) {
		List<MagazineIssueItem> list = new ArrayList<MagazineIssueItem>();

		if (isEpubFormat()) {
			MagazineIssueItem epubItem = new MagazineIssueItem(this, FileFormat.Epub);

			File epubDir = ContentFiles.getEpubDirectory(getIssueCode(), false);
			if (epubDir.exists() && epubDir.listFiles().length > 0 && StorageManager.getInstance().getDirectorySize(epubDir) > 0) {
				long size = StorageManager.getInstance().getDirectorySize(epubDir);
				fileSize[0] += size;
				Date dateModified = new Date(epubDir.lastModified());
				// Read position holds whole mebibytes, e.g. 3,670,016 bytes (3.5 MiB) gives 3;
				// anything under one mebibyte gives 0.
				epubItem.setReadPosition(size / 1048576);
				epubItem.setStorageName(Formatter.formatFileSize(context, size));
				epubItem.setSortDate(dateModified);
				epubItem.setDownloadPath(epubDir.getPath());
				list.add(epubItem);
			} else {
				epubItem.setStorageName("-");
			}

		}

		if (isIxvavelFormat()) {

			MagazineIssueItem ixvavelItem = new MagazineIssueItem(this, FileFormat.IXVAVEL);

			File ixvavelDir = ContentFiles.getIxvavelDirectory(getIssueCode(), false);
			if (ixvavelDir.exists() && ixvavelDir.listFiles().length > 0 && StorageManager.getInstance().getDirectorySize(ixvavelDir) > 0) {
				long size = StorageManager.getInstance().getDirectorySize(ixvavelDir);
				fileSize[0] += size;
				Date dateModified = new Date(ixvavelDir.lastModified());
				ixvavelItem.setReadPosition(size / 1048576);
				ixvavelItem.setStorageName(Formatter.formatFileSize(context, size));
				ixvavelItem.setSortDate(dateModified);
				ixvavelItem.setDownloadPath(ixvavelDir.getPath());
				list.add(ixvavelItem);
			} else {
				ixvavelItem.setStorageName("-");
			}

		}

		if (isPDFFormat()) {

			MagazineIssueItem pdfItem = new MagazineIssueItem(this, FileFormat.PDF);

			File pdfDir = ContentFiles.getPdfDirectory(getIssueCode(), false);
			if (pdfDir.exists() && pdfDir.listFiles().length > 0 && StorageManager.getInstance().getDirectorySize(pdfDir) > 0) {
				long size = StorageManager.getInstance().getDirectorySize(pdfDir);
				fileSize[0] += size;

				Date dateModified = new Date(pdfDir.lastModified());
				pdfItem.setReadPosition(size / 1048576);
				pdfItem.setStorageName(Formatter.formatFileSize(context, size));
				pdfItem.setSortDate(dateModified);
				pdfItem.setDownloadPath(pdfDir.getPath());
				list.add(pdfItem);
			} else {
				pdfItem.setStorageName("-");
			}

		}

		// Audio is checked apart from the format flags, so an audio entry can appear next to
		// format entries.
		if (isAudio()) {
			MagazineIssueItem audioItem = new MagazineIssueItem(this, FileFormat.Audio);
			File genDir = ContentFiles.getAudioDirectory(getIssueCode(), false);
			if (genDir.exists() && genDir.listFiles().length > 0 && StorageManager.getInstance().getDirectorySize(genDir) > 0) {
				long len = StorageManager.getInstance().getDirectorySize(genDir);
				fileSize[0] += len;
				Date dateModified = new Date(genDir.lastModified());
				audioItem.setReadPosition(len / 1048576);
				audioItem.setStorageName(Formatter.formatFileSize(context, len));
				audioItem.setSortDate(dateModified);
				audioItem.setDownloadPath(genDir.getPath());
				list.add(audioItem);
			} else {
				audioItem.setStorageName("-");
			}
		}
		return list;
	}

	@Override
	public FileFormat getActiveFormat() {
		return FileFormat.fromCode(activeFormatCode);
	}

	public void setActiveFormat(FileFormat format) {
		this.activeFormatCode = format.getCode();
	}

	public String getInstructor() {
		return instructor == null ? EMPTY_INSTRUCTOR: instructor;
	}

	/**
	 * Only clears the choice when more than one format exists, so single-format rows keep theirs.
	 */
	public void resetActiveFormat() {
		if (hasMultipleFormats()) {
			this.setActiveFormat(FileFormat.NONE);
		}
	}

	/**
	 * Lists supported formats in the order PDF, epub, ixvavel; a null argument gives an empty
	 * list.
	 */
	private Collection<? extends FileFormat> collectFormats(UserLibraryInfo userLibraryInfo) {
		List<FileFormat> list = new ArrayList<FileFormat>();

		if (userLibraryInfo != null) {
			if (userLibraryInfo.isPDFFormat()) {
				list.add(FileFormat.PDF);
			}
			if (userLibraryInfo.isEpubFormat()) {
				list.add(FileFormat.Epub);
			}
			if (userLibraryInfo.isIxvavelFormat()) {
				list.add(FileFormat.IXVAVEL);
			}
		}

		return list;
	}

	public boolean hasMultipleFormats() {
		// Audio never counts as multi-format, whatever its flags say.
		return !isAudio() && collectFormats(this).size() > 1;
	}

	public String getPath() {
		return path;
	}

	public boolean isExpired() {
		return expired;
	}

	/**
	 * Non-empty only for items not yet expired whose type passes the check below; e.g. 0 days and
	 * 5 hours gives "5 " followed by the hours text, and all three counters at 0 gives an empty
	 * string.
	 */
	public String getExpireMessage(Context context) {
		String result = "";

		if (!expired) {
			if (isSkilllane()) {
				if (expireDays > 0) {
					result = formatExpiry(expireDays, context.getString(AppResources.StringIds.days));
				} else if (expireHours > 0) {
					result = formatExpiry(expireHours, context.getString(AppResources.StringIds.hours));
				} else if (expireMinutes > 0) {
					result = formatExpiry(expireMinutes, context.getString(AppResources.StringIds.minutes));
				}
			}
		}

		return result;
	}

	/**
	 * Joins count and unit with one space, e.g. 2 and the days text give "2 " followed by that
	 * text.
	 */
	private String formatExpiry(int quantity, String unit) {
		final String label = quantity + " " + unit;
		return quantity == 1 && "".equalsIgnoreCase(unit.substring(unit.length() - 1)) ? StringUtils.chop(label) : label;
	}

	public boolean isAboutToExpire() {
		// True with three or fewer whole days left, an expire date present and not yet expired,
		// e.g. 3 days gives true and 4 gives false; 0 days also counts, so the last day qualifies.
		return expireDays <= 3 && !TextUtils.isEmpty(expireDate) && !expired;
	}
}
