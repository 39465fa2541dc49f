/*
 * Wraps a UserLibraryInfo record and the file format chosen for it. Most getters read straight
 * from the record on each call, so the record must be non-null. The magazine info and audio user
 * data are built or looked up anew on each call rather than held. All items compare equal, so a
 * stable sort keeps their input order.
 */
package melnevex.lib.v3.data.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

public class MagazineIssueItem implements ContentItem {
    private Date sortDate;
    private UserLibraryInfo issue;

    /**
     * Storage name and download path start as null here until set.
     */
    private String storageName;
    private long readPosition = 0;
    private String downloadPath;
    private FileFormat format = FileFormat.NONE;
    private List<ContentItem> children = new ArrayList<>();


    public MagazineIssueItem(UserLibraryInfo issue, FileFormat fileFormat) {
        this.issue = issue;
        this.format = fileFormat;
    }

    @Override
    public boolean isDisney() {
        return this.issue.isDisney();
    }

    @Override
    public int compareTo(ContentItem another) {
        return this.compareWith(another);
    }

    @Override
    public int compareWith(ContentItem another) {
        return 0;
    }

    @Override
    public int getType() {
        // An issue type of exactly "Audio" gives VIEW_TYPE_FOOTER (2), and anything else gives
        // VIEW_TYPE_HEADER (1); the type must be non-null.
        return this.issue.getIssueType().equals("Audio") ? ContentItem.VIEW_TYPE_FOOTER : ContentItem.VIEW_TYPE_HEADER;
    }

    @Override
    public int getMagazineType() {
        return this.issue.getMagazineIssueType();
    }

    @Override
    public LibraryIssueInfo getLibraryInfo() {
        return null;
    }

    @Override
    public MagazineIssueInfo getMagazineInfo() {
        // Builds a fresh MagazineIssueInfo per call, so changes to the returned object are not
        // kept.
        MagazineIssueInfo magazineIssueInfo = new MagazineIssueInfo();
        magazineIssueInfo.setMagazineIssueCode(issue.getIssueCode());
        // EPUB-format issues get the entry "3" in the supported format list.
        if(issue.isEpubFormat())
            magazineIssueInfo.getListSupportFormat().put("3");
        magazineIssueInfo.setHeadCode(issue.getMagazineCode());
        magazineIssueInfo.setMagazineType(issue.getMagazineIssueType());

        return magazineIssueInfo;
    }

    @Override
    public ObAudioUserData getAudioUserData() {
        // The record's track number serves as the id for the signed-in user's audio data lookup.
        int libraryId = issue.getTrackNumber();
        return ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), libraryId, AppConfig.getInstance().getAppContext(), false);
    }

    @Override
    public boolean hasLibraryInfo() {
        return false;
    }

    @Override
    public String getTitle() {
        String title;
        // For magazine name M and a format with display name D the title is M (D); newspapers and
        // magazines then add a space and the issue name, e.g. M (D) 12.
        if (getFormat() != FileFormat.NONE)
            title = issue.getMagazineName() + " (" + format.getDisplayName() + ")";
        else
            title = issue.getMagazineName();

        if(issue.isNewspaper() || issue.isMagazine())
            return title + " " + issue.getName();
        return title;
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
        return issue.getCoverUrl();
    }

    @Override
    public String getStorageName() {
        return this.storageName;
    }

    public void setStorageName(String name) {
        this.storageName = name;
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
        return this.issue.getIssueCode();
    }

    @Override
    public List<ContentItem> getChildren() {
        return this.children;
    }

    public void setReadPosition(long readPosition) {
        this.readPosition = readPosition;
    }

    public void setSortDate(Date date) {
        this.sortDate = date;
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
        return this.format;
    }

}
