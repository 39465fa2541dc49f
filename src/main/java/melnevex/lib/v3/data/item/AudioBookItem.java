/*
 * Adapts one audiobook's user data record to the ContentItem contract. Title, cover and code come
 * from the wrapped ObAudioUserData. Storage name, read position, sort date, children and custom
 * title are held locally and set by callers after construction. Items order by sort date, and the
 * pin key joins the audiobook id with the fixed audio format.
 */
package melnevex.lib.v3.data.item;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class AudioBookItem implements ContentItem {
    private Date sortDate;
    /**
     * Source for title, cover and code; it must be non-null before those getters are called.
     */
    private ObAudioUserData audioData;

    private String storageName = "";
    private String customTitle;
    private String downloadPath = "";
    private String previewUrl = "";
    private String thumbnail = "";
    /**
     * Footer view type (2); no member here changes it, so getType always reports 2.
     */
    private int displayType = VIEW_TYPE_FOOTER;
    private long readPosition = 0;
    List<ContentItem> children = new ArrayList<>();

    public AudioBookItem(ObAudioUserData data) {
        this.audioData = data;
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
    public int compareWith(ContentItem another) {
        // Ascending by sort date, earlier first; an undated side counts as the current moment, so
        // it sorts after items dated in the past.
        return this.getSortDate().compareTo(another.getSortDate());
    }

    @Override
    public int getType() {
        return this.displayType;
    }

    @Override
    public int getMagazineType() {
        return 3;
    }

    @Override
    public LibraryIssueInfo getLibraryInfo() {
        return null;
    }

    @Override
    public boolean hasLibraryInfo() {
        return false;
    }

    @Override
    public String getTitle() {
        // Caches the data's title on first use; an empty or null custom title, including one set
        // later, falls back to it again.
        if(TextUtils.isEmpty(this.customTitle))
            this.customTitle = audioData.getTitle();
        return this.customTitle;
    }

    public void setCustomTitle(String title) {
        this.customTitle = title;
    }

    @Override
    public String getDownloadPath() {
        return this.downloadPath;
    }

    @Override
    public String getCoverUrl2() {
        return audioData.getImageUrl();
    }

    public void setStorageName(String name) {
        this.storageName = name;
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
        // For audiobook id 42 this yields key_user_storage_prefix_pin_42_ followed by the audio
        // format's string.
        sb.append(this.getCode());
        sb.append("_");
        sb.append(this.getFormat().toString());
        return sb.toString();
    }

    @Override
    public String getCode() {
        return String.valueOf(this.audioData.getAudiobookId());
    }

    @Override
    public MagazineIssueInfo getMagazineInfo() {
        return null;
    }

    @Override
    public ObAudioUserData getAudioUserData() {
        return this.audioData;
    }

    public void setChildren(List<ContentItem> children) {
        // Stores the caller's list itself, so later changes to that list show through getChildren.
        this.children = children;
    }

    @Override
    public List<ContentItem> getChildren() {
        return this.children;
    }

    public void setReadPosition(long position){
        this.readPosition = position;
    }

    @Override
    public long getReadPosition() {
        return this.readPosition;
    }

    public void setSortDate(Date date) {
        this.sortDate = date;
    }

    @Override
    public Date getSortDate() {
        // Not stored: each call on an undated item gives a fresh current time.
        return sortDate == null ? new Date(System.currentTimeMillis()) : sortDate;
    }

    @Override
    public FileFormat getFormat() {
        return FileFormat.Audio;
    }
}
