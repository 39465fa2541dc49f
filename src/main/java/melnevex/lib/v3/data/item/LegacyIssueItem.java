/*
 * Wraps an issue described either by MagazineIssueInfo or by LibraryIssueInfo; the library info
 * takes precedence for code, format and cover whenever both are set. The magazine-info constructor
 * fills title, cover and magazine type from the info at once. The library-info constructor leaves
 * those at their defaults for the setters to fill. Items order by sort date, and the pin key joins
 * the code with the active format.
 */
package melnevex.lib.v3.data.item;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class LegacyIssueItem implements ContentItem {
    private Date sortDate;

    private String storageName = "";
    private long readPosition = 0;
    private MagazineIssueInfo issueInfo;
    private LibraryIssueInfo libraryInfo;
    private String downloadPath = "";
    private String coverPath = "";
    private String title = "";

    /**
     * 1 is VIEW_TYPE_HEADER; magazineType also starts at 1 until an info or setter replaces it.
     */
    private int displayType = 1;
    private int magazineType = 1;
    private List<ContentItem> children = new ArrayList<>();

    private File sourceFile;

    public void setDisplayType(int type) {
        this.displayType = type;
    }

    /**
     * Leaves both infos null: getFormat then gives PDF and getCoverUrl2 the stored cover path, but
     * getCode needs one info to be set.
     */
    public LegacyIssueItem() {
    }

    public LegacyIssueItem(MagazineIssueInfo info) {
        this.issueInfo = info;

        this.title = this.issueInfo.getMagazineName();
        this.coverPath = getCoverUrl2();
        this.magazineType = info.getMagazineType();
    }

    public LegacyIssueItem(LibraryIssueInfo info) {
        this.libraryInfo = info;
    }

    @Override
    public boolean isDisney() {
        return false;
    }

    @Override
    public int compareTo(ContentItem another) {
        return this.compareWith(another);
    }

    @Override
    public int getType() {
        return this.displayType;
    }

    @Override
    public int getMagazineType() {
        return this.magazineType;
    }

    public void setMagazineType(int type) {
        this.magazineType = type;
    }

    public void setSortDate(Date date) {
        this.sortDate = date;
    }

    @Override
    public LibraryIssueInfo getLibraryInfo() {
        return this.libraryInfo;
    }

    @Override
    public boolean hasLibraryInfo() {
        return this.libraryInfo != null;
    }

    @Override
    public MagazineIssueInfo getMagazineInfo() {
        return this.issueInfo;
    }

    @Override
    public ObAudioUserData getAudioUserData() {
        return null;
    }

    public void setIssueInfo(MagazineIssueInfo issueInfo) {
        this.issueInfo = issueInfo;
    }

    @Override
    public String getStorageName() {
        return this.storageName;
    }

    @Override
    public String toString() {
        return "UsageItem_Deprecated [_txtSize=" + this.storageName + ", download=" + this.downloadPath + ", pathPic=" + this.coverPath
                + ", mTxt=" + this.title + ", _libInfo=" + this.libraryInfo + ", mIssueInfo=" + this.issueInfo + ", sourceFile="
                + this.sourceFile + "]";
    }

    public void setStorageName(String size) {
        this.storageName = size;
    }

    public void setTitle(String text) {
        this.title = text;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getDownloadPath() {
        return this.downloadPath;
    }

    public void setDownloadPath(String path) {
        this.downloadPath = path;
    }

    @Override
    public String getCoverUrl2() {

        if (this.libraryInfo != null) {
            // With library info present, a null library cover URL falls through to the stored
            // cover path, never to the magazine info.
            if (this.libraryInfo.getMagazineIssueInfo().getCoverUrl() != null) {
                return this.libraryInfo.getMagazineIssueInfo().getCoverUrl();
            }
        } else if (this.issueInfo != null) {
            if (this.issueInfo.getCoverUrl() != null) {
                return this.issueInfo.getCoverUrl();
            }else {
                this.coverPath = "enfile://" + this.issueInfo.getCoverPath();
                return coverPath;
            }
        }
        return coverPath;
    }

    public void setCoverPath(String path) {
        this.coverPath = path;
    }

    @Override
    public String getPinKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("key_");
        sb.append("user_");
        sb.append("storage_");
        sb.append("prefix_");
        sb.append("pin_");
        sb.append(this.getCode());
        sb.append("_");
        sb.append(this.getFormat().toString());
        return sb.toString();
    }

    @Override
    public String getCode() {
        // Library code wins; with no library info, the magazine info must be set.
        return this.libraryInfo != null ? this.libraryInfo.getCode() : this.issueInfo.getMagazineIssueCode();
    }

    @Override
    public List<ContentItem> getChildren() {
        return this.children;
    }

    public void setReadPosition(long position) {
        this.readPosition = position;
    }

    @Override
    public long getReadPosition() {
        return this.readPosition;
    }

    @Override
    public Date getSortDate() {
        // Undated reads as the current time, recomputed on each call.
        return sortDate == null ? new Date(System.currentTimeMillis()) : this.sortDate;
    }

    @Override
    public FileFormat getFormat() {
        // Precedence: library info's active format, then magazine info's, then PDF when neither is
        // set.
        return this.libraryInfo != null ? this.libraryInfo.getActiveFormat() : this.issueInfo != null ? this.issueInfo.getActiveFormat() : FileFormat.PDF;
    }

    @Override
    public int compareWith(ContentItem another) {
        // Ascending by sort date: an item dated earlier returns a negative value against a later
        // one, and an undated item compares as now.
        return this.getSortDate().compareTo(another.getSortDate());
    }

}
