package melnevex.lib.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The download state every readable issue carries: how much of its cover and of its content has
 * arrived (as sizes and as percent) and whether each is complete.
 */
public abstract class MagazineIssueInfoReaderCore implements Serializable {

    private int currentCoverSize;
    private int maxCoverSize;
    private int currentContentSize;
    private int maxContentSize;
    private boolean downloadedCover;
    private boolean downloadedContent;
    private boolean fromActionPoint;

    public void setCurrentCoverSize(int value) {
        currentCoverSize = value;
    }

    public void setMaxCoverSize(int value) {
        maxCoverSize = value;
    }

    public void setCurrentContentSize(int value) {
        currentContentSize = value;
    }

    public void setMaxContentSize(int value) {
        maxContentSize = value;
    }

    public int getCurrentCoverPercent() {
        return percent(currentCoverSize, maxCoverSize);
    }

    public int getCurrentContentPercent() {
        return percent(currentContentSize, maxContentSize);
    }

    public void setIsDownloadedCover(boolean downloaded) {
        downloadedCover = downloaded;
    }

    public boolean isDownloadedCover() {
        return downloadedCover;
    }

    public void setIsDownloadedContent(boolean downloaded) {
        downloadedContent = downloaded;
    }

    public boolean isDownloadedContent() {
        return downloadedContent;
    }

    /** The cover image's address; each kind of issue says where its cover is. */
    public String getCoverUrl() {
        return null;
    }

    /** When the issue entered the user's library; null where it is not known. */
    public Date getIssueAddedToLibraryDate() {
        return null;
    }

    /** Whether the issue was opened from an action point (a store button) rather than the shelf. */
    public boolean isFromActionPoint() {
        return fromActionPoint;
    }

    public void setIsFromActionPoint(boolean value) {
        fromActionPoint = value;
    }

    private static int percent(int current, int max) {
        if (max <= 0) {
            return 0;
        }
        return (int) Math.min(100L, current * 100L / max);
    }
}
