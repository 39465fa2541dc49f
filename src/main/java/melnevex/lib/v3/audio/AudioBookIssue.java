/*
 * Represents one audiobook as a library issue and format source for the reader. It can be built
 * from cached user data, library entries, service requests or book info. Each constructor sets the
 * id first through setAudioId, which also registers a progress item with max 100, so later
 * progress writes have a target. The chapter list, and the hasChapters flag behind isAvailable,
 * come from local chapter records or from chapter infos paired with sync plans. A static slot
 * records the single audiobook marked current, and AudioDownloadManager checks that slot when a
 * chapter is requested.
 */
package melnevex.lib.v3.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import AppLog.Logger;
import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.request.AudioBookInfo;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.service.request.SyncPlanner;
import melnevex.lib.progress.ProgressManager;
import melnevex.lib.ui.touch.model.FormatSource;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.json.JSONObject;

public class AudioBookIssue extends MagazineIssueInfoReaderCore implements FormatSource {
    private static final String TAG = "ObAudioBook";
    /**
     * Starts as an empty list so that addChapters and the paired-list constructor can append to
     * it. setChapters replaces it outright.
     */
    private List<AudioChapter> chapters = new ArrayList<AudioChapter>();
    private int audioId = 0;
    private String title = "";
    private String coverUrl = "";
    private String issueDate = "";
    private String addedDate = "";
    private boolean selected;
    private String author = "";
    private int duration = 0;
    private String narrator = "";
    /**
     * Progress entry keyed by the decimal id and the audio format. It is rebuilt whenever the id
     * changes.
     */
    private DownloadItem progressItem;
    /**
     * Backs isAvailable. Only the two local-record constructors set it true, and only when at
     * least one chapter record exists.
     */
    private boolean hasChapters = false;
    private int permissionLevel;
    /**
     * Last percent passed to setCurrentContentSize, returned by getCurrentContentPercent.
     */
    private int contentPercent;

    public AudioBookIssue(Context context, ObAudioUserData data) {
        // Called first so that progressItem exists before any progress write.
        setAudioId(data.getAudiobookId());
        author = data.getAuthor();
        narrator = data.getNarrator();
        title = data.getTitle();
        coverUrl = data.getImageUrl();
        issueDate = data.getIssueDate();
        addedDate = data.getAddedDate();
        permissionLevel = data.getPermissionLevel();

        if (data.getNarrator() != null && data.getNarrator().equals(""))
            setNarrator(data.getNarrator());

        List<ObAudioChapterData> source = new ArrayList<ObAudioChapterData>();
        // Any exception while loading chapter records marks the book unavailable but does not stop
        // construction. source then stays the empty list, and an empty chapter list is set below.
        try {
            source = data.getChapters(context);

            // With no records the constructor returns early, leaving the initial empty chapter
            // list in place.
            if (source.size() <= 0) {
                hasChapters = false;
                return;
            } else {
                hasChapters = true;
            }
        } catch (Exception e) {
            hasChapters = false;
        }

        List<AudioChapter> chapters = new ArrayList<AudioChapter>();
        for (ObAudioChapterData chapterData : source) {
            AudioChapter chapter = chapterData.toObAudioChapter();
            chapters.add(chapter);
        }

        setChapters(chapters);
    }

    public AudioBookIssue(Context context, UserLibraryInfo data) {
        // The track number serves as the audio id, and also as the key for finding the stored
        // user-data record below.
        setAudioId(data.getTrackNumber());
        author = data.getAuthor();
        narrator = data.getNarrator();
        title = data.getDisplayTitleReader();
        coverUrl = data.getCoverUrl();
        issueDate = data.getIssueDate();
        addedDate = data.getPurchaseDate();
        permissionLevel = data.getSortIndex();

        if (data.getNarrator() != null && data.getNarrator().equals(""))
            setNarrator(data.getNarrator());

        List<ObAudioChapterData> source = new ArrayList<ObAudioChapterData>();
        try {
            // The stored summary record is found by track number and the signed-in user's id, and
            // its chapter records pass through AudioOfflineHelper.sortChapters. A failure anywhere
            // in the session chain lands in the catch.
            int summaryDataID = ObAudioUserData.findUserDataID(data.getTrackNumber(),
                    UserManager.getInstance().getSession().getUser().getProfile().getUserId(),context);
            source = AudioOfflineHelper.sortChapters(ObAudioChapterData.findAll(summaryDataID,context));

            if (source.size() <= 0) {
                hasChapters = false;
                return;
            } else {
                hasChapters = true;
            }
        } catch (Exception e) {
            hasChapters = false;
        }

        List<AudioChapter> chapters = new ArrayList<AudioChapter>();
        for (ObAudioChapterData chapterData : source) {
            AudioChapter chapter = chapterData.toObAudioChapter();
            chapters.add(chapter);
        }

        setChapters(chapters);
        // Reached only when chapters were found. The early return for an empty list skips
        // restoring the stored download percent.
        setCurrentContentSize(data.getCurrentContentPercent());
    }

    /**
     * Metadata only: no chapters are added, so isAvailable stays false.
     */
    public AudioBookIssue(LibraryUserInfoRequest data) {
        setAudioId(data.getAudiobookId());
        author = data.getAuthor();
        narrator = data.getNarrator();
        title = data.getTitle();
        coverUrl = data.getImageUrl();
        issueDate = data.getIssueDate();
        addedDate = data.getAddedDate();
        permissionLevel = data.getPermissionLevel();
    }

    public AudioBookIssue(LibraryUserInfoRequest data, List<ChapterInfo> chapterInfos, List<SyncPlanner> plans) {
        setAudioId(data.getAudiobookId());
        author = data.getAuthor();
        narrator = data.getNarrator();
        title = data.getTitle();
        coverUrl = data.getImageUrl();
        issueDate = data.getIssueDate();
        addedDate = data.getAddedDate();
        permissionLevel = data.getPermissionLevel();

        // Chapter i is paired with plan i, so plans must hold at least as many entries as
        // chapterInfos. hasChapters is not set here, so isAvailable stays false.
        if (chapterInfos != null) {
            for (int loop = 0; loop < chapterInfos.size(); loop++) {
                chapters.add(new AudioChapter(chapterInfos.get(loop), plans.get(loop)));
            }
        }
    }

    public AudioBookIssue(AudioBookInfo data) {
        // Integer.parseInt throws NumberFormatException if the id text is not a decimal int, and
        // construction then fails.
        setAudioId(Integer.parseInt(data.getAudioId()));
        author = data.getAuthor();
        title = data.getTitle();
        coverUrl = data.getCoverUrl();
    }

    public boolean isAvailable() {
        return hasChapters;
    }

    public List<AudioChapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<AudioChapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * Appends to the current list, pairing chapter info i with plan i as the four-argument
     * constructor does. A null chapterInfos adds nothing.
     */
    public void addChapters(List<ChapterInfo> chapterInfos, List<SyncPlanner> plans) {
        if (chapterInfos != null) {
            for (int loop = 0; loop < chapterInfos.size(); loop++) {
                chapters.add(new AudioChapter(chapterInfos.get(loop), plans.get(loop)));
            }
        }
    }

    public int getAudioId() {
        return audioId;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Replaces the progress item and sets its max to 100, because progress is stored as a percent.
     */
    public void setAudioId(int audioId) {
        this.audioId = audioId;
        progressItem = new DownloadItem("" + audioId, FileFormat.Audio);
        ProgressManager.getInstance().getProgress(progressItem).setMax(100.0);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDisney() {
        return false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImageUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getMagazineName() {
        return getTitle();
    }

    /**
     * The issue code is the decimal audio id, e.g. id 42 gives "42". AudioBookReader uses it to
     * locate the book's storage folder.
     */
    @Override
    public String getIssueCode() {
        return "" + getAudioId();
    }

    @Override
    public String getMagazineCode() {
        return "";
    }

    @Override
    public String getDisplayTitleReader() {
        return "";
    }

    @Override
    public int getMagazineIssueType() {
        return ContentType.AUDIO.getIntValue();
    }

    @Override
    public boolean isSample() {
        return false;
    }

    public String getCoverUrl() {
        return getCoverImageUrl();
    }

    @Override
    public boolean isEpubFormat() {
        return false;
    }

    @Override
    public boolean isPDFFormat() {
        return false;
    }

    @Override
    public boolean isIxvavelFormat() {
        return false;
    }

    @Override
    public boolean isInvert() {
        return false;
    }

    /**
     * Writes the metadata fields under fixed keys; AudioBookReader saves this text as the book's
     * information file. Chapters and permission level are not included.
     */
    @Override
    public JSONObject parseToJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("AudioID", audioId);
            root.put("Title", title);
            root.put("CoverImageUrl", coverUrl);
            root.put("IssueDate", issueDate);
            root.put("AddedDate", addedDate);
            root.put("Author", author);
            root.put("Duration", duration);
            root.put("Narrator", narrator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Keeps the superclass value, the local percent and the shared progress item in step.
     * AudioBookReader feeds download percentages in here.
     */
    @Override
    public void setCurrentContentSize(int value) {
        super.setCurrentContentSize(value);
        contentPercent = value;
        ProgressManager.getInstance().getProgress(progressItem).setCurrent(value);
        Logger.log(TAG, "setCurrentContentSize " + contentPercent);
    }

    /**
     * The reported size is only logged. The max stays 100 because progress is tracked as a
     * percent.
     */
    @Override
    public void setMaxContentSize(int value) {
        Logger.log(TAG, "setMaxContentSize " + value);
        ProgressManager.getInstance().getProgress(progressItem).setMax(100.0);
    }

    @Override
    public int getCurrentCoverPercent() {
        return 0;
    }

    @Override
    public int getCurrentContentPercent() {
        return contentPercent;
    }

    /**
     * Parsed from the ISO-format text on every call; a null string gives null.
     */
    @Override
    public Date getIssuePublishDate() {
        return issueDate == null ? null : DateUtils.parseIsoToDate(issueDate);
    }

    public Date getIssueAddedToLibraryDate() {
        return addedDate == null ? null : DateUtils.parseIsoToDate(addedDate);
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public int getKind() {
        return 0;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    /**
     * One process-wide slot: setAsCurrent overwrites it and clearCurrent empties it.
     * AudioDownloadManager ignores chapter requests while its own book is the current one.
     */
    private static AudioBookIssue currentAudiobook;

    public static AudioBookIssue getCurrentAudiobook() {
        return currentAudiobook;
    }

    public static void clearCurrent() {
        currentAudiobook = null;
    }

    public void setAsCurrent() {
        currentAudiobook = this;
    }

    @Override
    public FileFormat getActiveFormat() {
        return FileFormat.Audio;
    }

    public boolean isFromActionPoint() {
        return false;
    }

    public void setIsFromActionPoint(boolean isFromActionPoint) {

    }

    @Override
    public boolean isViewFromDetailPage() {
        return false;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.AUDIO;
    }
}
