/*
 * Pairs a LibraryIssueInfo with a file format. Title, cover, code, type and flag are read from the
 * info when it is present; local fields and overrides serve as fallbacks when it is null. The
 * title carries the format's display name in parentheses. Audio user data is looked up for the
 * signed-in user through the session and app context. Items order by a sort date that is fixed at
 * first read when unset.
 */
package melnevex.lib.v3.data.item;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class LibraryIssueItem implements ContentItem {
	private Date sortDate;
	private LibraryIssueInfo issueInfo;

    private String storageName = "";
    private long readPosition = 0;
    private String downloadPath = "";
    private String coverPath = "";
    private String displayTitle = "";
    /**
     * Copied from the info once in the constructor; setIssueInfo does not refresh it.
     */
    private int magazineIssueType = 0;
    private int displayType = 1;
    private FileFormat format = FileFormat.NONE;
    private boolean disneyOverride;
	private List<ContentItem> children = new ArrayList<>();

    public LibraryIssueItem(LibraryIssueInfo info, FileFormat format) {
		this.issueInfo = info;
        this.format = format;

        if(issueInfo != null)
            this.magazineIssueType = this.issueInfo.getMagazineIssueType();
	}

    @Override
    public boolean isDisney() {
        // The info's flag wins; the stored override only answers when there is no info.
        return issueInfo != null ? issueInfo.isDisney() : disneyOverride;
    }

    public void setDisneyOverride(boolean disneyOverride) {
        this.disneyOverride = disneyOverride;
    }

    @Override
	public int compareTo(ContentItem another) {
		return this.compareWith(another);
	}

	public void setSortDate(Date date) {
		this.sortDate = date;
	}

    @Override
    public int getMagazineType() {
        return magazineIssueType;
    }

    public int getMagazineIssueType() {
        return magazineIssueType;
    }

    public void setMagazineIssueType(int magazineIssueType) {
        this.magazineIssueType = magazineIssueType;
    }

    public void setStorageName(String size) {
        this.storageName = size;
    }

    public void setReadPosition(long readPosition) {
        this.readPosition = readPosition;
    }

    public void setDownloadPath(String download) {
        this.downloadPath = download;
    }

    public void setIssueInfo(LibraryIssueInfo issueInfo) {
        this.issueInfo = issueInfo;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public void setCoverPath(String pathPic) {
        this.coverPath = pathPic;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    @Override
    public int getType() {
        if(issueInfo != null)
        {
            // Audio content always shows as VIEW_TYPE_FOOTER, ignoring the stored display type.
            if(issueInfo.getContentType() == ContentType.AUDIO)
            {
                return ContentItem.VIEW_TYPE_FOOTER;
            }
        }
        return this.displayType;
    }

    @Override
    public LibraryIssueInfo getLibraryInfo() {
       return this.issueInfo;
    }

    @Override
    public MagazineIssueInfo getMagazineInfo() {
        return null;
    }

    @Override
    public ObAudioUserData getAudioUserData() {
        // Needs a signed-in session and non-null info; the issue's audio id picks the record for
        // the current user's id.
        return ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getProfile().getUserId(), issueInfo.getAudioId(), AppConfig.getInstance().getAppContext(), false);
    }

    @Override
    public boolean hasLibraryInfo() {
        return issueInfo != null;
    }

    @Override
	public String getTitle() {
        // With info present, this overwrites any setDisplayTitle value on every call: magazine
        // name, or the issue title when the name is empty.
        if(issueInfo != null)
            displayTitle = (TextUtils.isEmpty(this.issueInfo.getMagazineName())) ? this.issueInfo.getTitle() : this.issueInfo.getMagazineName();
        // For displayTitle Weekly and a format whose display name is D, the result is Weekly (D);
        // FileFormat.NONE gives the bare title.
        if(getFormat() != FileFormat.NONE)
            return displayTitle.concat(" (").concat(getFormat().getDisplayName()).concat(")");
		return displayTitle;
	}

    @Override
    public String getDownloadPath() {
        return this.downloadPath;
    }

    @Override
    public String getCoverUrl2() {
        String coverUrl = "";
        if(issueInfo != null) {
            if (issueInfo.getCoverImageUrl() != null) {
                return issueInfo.getCoverImageUrl();
            }else {
                coverUrl = (coverPath != null && coverPath.startsWith("enfile://")) ? coverPath : "enfile://" + coverPath;
                coverPath = coverUrl;
            }
        }
        // Without info, the result is empty and the stored cover path is not used.
        return coverUrl;
    }

    @Override
    public String getStorageName() {
        return storageName;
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
        // Returns an empty code when there is no info.
        return this.issueInfo != null ? this.issueInfo.getCode() : "";
    }

    @Override
    public List<ContentItem> getChildren() {
        return children;
    }

    @Override
    public long getReadPosition() {
        return readPosition;
    }

    @Override
    public Date getSortDate() {
        // A missing sort date reads as the current time at first read and is kept, so undated items
        // sort as newest and later calls return the same value.
        if (sortDate == null)
            sortDate = new Date(System.currentTimeMillis());
        return sortDate;
    }

    @Override
    public FileFormat getFormat() {
        // A null format passed in is replaced by NONE and stored, so callers never receive null.
        if(format == null)
            format = FileFormat.NONE;
        return format;
    }

    @Override
    public int compareWith(ContentItem another) {
        // Ascending by sort date; since the date is fixed at first read, an undated item keeps a
        // stable place across comparisons.
        return this.getSortDate().compareTo(another.getSortDate());
    }

}
