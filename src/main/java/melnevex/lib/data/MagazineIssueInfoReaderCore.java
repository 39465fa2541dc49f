package melnevex.lib.data;

import java.io.Serializable;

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

    private static int percent(int current, int max) {
        if (max <= 0) {
            return 0;
        }
        return (int) Math.min(100L, current * 100L / max);
    }
}
